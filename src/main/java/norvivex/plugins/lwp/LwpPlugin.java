/*
 * Wires the LWP services together and exposes them as one plugin: an event service and a user
 * service share the connection service, and a sensor check service is built on the user service.
 * enable() initializes all three services before starting any, then sets the enabled flag;
 * disable() clears the flag, stops all three, then resets them. Most other public methods hand
 * their work to one of these services. Chat messages with emergency or event priority become
 * emergency events that go through the event service's data-received path. The bulk panic methods
 * change every user in the service's list and send the whole list in one update.
 */
package norvivex.plugins.lwp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.common.restriction.Restriction;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.message.PriorityLevel;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.lwp.event.EmergencyEvent;
import norvivex.plugins.lwp.event.EmergencyEventType;
import norvivex.plugins.lwp.event.LwpEventService;
import norvivex.plugins.lwp.event.LwpEventServiceListener;
import norvivex.plugins.lwp.sensor.SensorCheckService;
import norvivex.plugins.lwp.sensor.SensorCheckServiceListener;
import norvivex.plugins.lwp.user.LwpUser;
import norvivex.plugins.lwp.user.LwpUserService;
import norvivex.plugins.lwp.user.LwpUserServiceListener;
import norvivex.plugins.lwp.user.ServerLwpUser;
import norvivex.plugins_common.local_map.position.GpsPosition;
import norvivex.service.connection.ConnectionService;
import norvivex.settings.SettingsPresenter;

public class LwpPlugin extends Plugin {

    /**
     * The bundle is looked up once, when the class loads, using the global locale at that moment.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(LwpPlugin.class.getName(), Globals.getLocale());
    private final ConnectionService connectionService = ConnectionPlugin.getConnectionService();
    private final LwpEventService emergencyEventService = new LwpEventService(connectionService);
    private final LwpUserService lwpUserService = new LwpUserService(connectionService);
    /**
     * Field initializers run in textual order, so lwpUserService is already built when the sensor
     * check service receives it here.
     */
    private final SensorCheckService sensorCheckService = new SensorCheckService(lwpUserService);

    /**
     * Falls back to the key itself when the bundle is null or the lookup throws, for example a
     * missing key "x" returns "x".
     */
    public static String getResourceByName(final String name) {
        try {
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (final Exception exception) {
            return name;
        }
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public void enable() {
        emergencyEventService.init();
        lwpUserService.init();
        sensorCheckService.init();
        emergencyEventService.start();
        lwpUserService.start();
        sensorCheckService.start();
        // The flag is set only after every service has started, so updateLwpUser drops requests
        // until startup completes.
        this.enabled = true;
    }

    @Override
    public void disable() {
        // The flag is cleared first, so updateLwpUser drops requests while the services stop and
        // reset.
        enabled = false;
        emergencyEventService.stop();
        lwpUserService.stop();
        sensorCheckService.stop();
        emergencyEventService.reset();
        lwpUserService.reset();
        sensorCheckService.reset();
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    public void createEmergencyStartEvent(final int userId, final EmergencyEventType type, final String description,
                                          final GpsPosition gpsPosition, final Consumer<Integer> resultHandler) {
        emergencyEventService.createEmergencyStartEvent(userId, type, description, gpsPosition, resultHandler);
    }

    public void createEmergencyStopEvent(final int eventId, final int userId, final EmergencyEventType type,
                                         final String description, final GpsPosition gpsPosition) {
        emergencyEventService.createEmergencyStopEvent(eventId, userId, type, description, gpsPosition);
    }

    public EmergencyEvent buildEvent(final int userId, final EmergencyEventType type, final String description,
                                     final GpsPosition gpsPosition, final Date date) {
        return emergencyEventService.buildEvent(userId, type, description, gpsPosition, date);
    }

    /**
     * Returns at once unless the application type is TRPro and the message has EMERGENCY or EVENT
     * priority.
     */
    public void onEmergencyMessage(final Message message) {
        if (!ApplicationTypeUtil.isTRPro()) {
            return;
        }
        if (message.getPriorityLevel() != PriorityLevel.EMERGENCY && message.getPriorityLevel() != PriorityLevel.EVENT) {
            return;
        }
        // A message with no event type is treated as SOS; the caller's message object itself is
        // changed.
        if (message.getEmergencyEventType() == null) {
            message.setEmergencyEventType(EmergencyEventType.SOS);
        }
        // A message with no sender maps to user id 0, and the position stays null when the user
        // manager returns no user.
        final int emergentUserId = (message.getSender() != null ? message.getSender().getId() : 0);
        final User emergencyUser = Globals.SERVICE.getUserManager().getUser(emergentUserId);
        final GpsPosition gpsPosition = (emergencyUser != null ? emergencyUser.getGpsPosition() : null);
        createLwpEventLocally(emergentUserId, message.getEmergencyEventType(), message.getText(), gpsPosition, message.getDate());
    }

    public void createLwpEventLocally(final int emergentUserId, final EmergencyEventType emergencyEventType,
                                      final String text, final GpsPosition gpsPosition, final Date date) {
        // defaultString turns a null text into an empty description before the event is built.
        final EmergencyEvent emergencyEvent = buildEvent(
            emergentUserId, emergencyEventType, StringUtils.defaultString(text), gpsPosition, date);
        // The event is serialized with the service's Gson and passed under the "emergency" key, so
        // locally made events take the same path as data from the connection.
        emergencyEventService.onDataReceived("emergency", LwpEventService.gson.toJson(emergencyEvent, EmergencyEvent.class));
    }

    public List<LwpUser> getAllLwpUsers() {
        // Returns a new list, so callers can add or remove entries without changing the service's
        // list; the user objects are shared.
        return new ArrayList<>(lwpUserService.getAllLwpUsers());
    }

    /**
     * Does nothing while disabled, and then resultCallback is never called. The cast throws
     * ClassCastException for any LwpUser that is not a ServerLwpUser.
     */
    public void updateLwpUser(final LwpUser lwpUser, final Consumer<Boolean> resultCallback) {
        if (enabled) {
            lwpUserService.updateLwpUsers(Collections.singletonList((ServerLwpUser)lwpUser), resultCallback);
        }
    }

    public void initializeLwpUsersOnServer(final Consumer<Boolean> callback) {
        lwpUserService.initializeLwpUsersOnServer(callback);
    }

    /**
     * Sets the flag on each user object in the list the service returns, then sends them all in
     * one update. Unlike updateLwpUser, this does not check the enabled flag.
     */
    public void setPanicCallEnabledForAllUsers(final boolean panicCallEnabled, final Consumer<Boolean> callback) {
        final List<ServerLwpUser> lwpUsers = lwpUserService.getAllLwpUsers();
        for(ServerLwpUser lwpUser : lwpUsers) {
            lwpUser.setPanicCallEnabled(panicCallEnabled);
        }
        lwpUserService.updateLwpUsers(lwpUsers, callback);
    }

    /**
     * Same pattern as the panic call method, applied to the SMS flag.
     */
    public void setPanicSmsEnabledForAllUsers(final boolean panicSmsEnabled, final Consumer<Boolean> callback) {
        final List<ServerLwpUser> lwpUsers = lwpUserService.getAllLwpUsers();
        for(ServerLwpUser lwpUser : lwpUsers) {
            lwpUser.setPanicSmsEnabled(panicSmsEnabled);
        }
        lwpUserService.updateLwpUsers(lwpUsers, callback);
    }

    /**
     * Same pattern as the panic call method, applied to the email flag.
     */
    public void setPanicEmailEnabledForAllUsers(final boolean panicEmailEnabled, final Consumer<Boolean> callback) {
        final List<ServerLwpUser> lwpUsers = lwpUserService.getAllLwpUsers();
        for(ServerLwpUser lwpUser : lwpUsers) {
            lwpUser.setPanicEmailEnabled(panicEmailEnabled);
        }
        lwpUserService.updateLwpUsers(lwpUsers, callback);
    }

    public void addLwpEventServiceListener(final LwpEventServiceListener listener) {
        emergencyEventService.addListener(listener);
    }

    public void removeLwpEventServiceListener(final LwpEventServiceListener listener) {
        emergencyEventService.removeListener(listener);
    }

    /**
     * Listeners are registered per LWP user id, and removal takes only that id.
     */
    public void addSensorCheckServiceListener(final int lwpUserId, final SensorCheckServiceListener listener) {
        sensorCheckService.addListener(lwpUserId, listener);
    }

    public void removeSensorCheckServiceListener(final int lwpUserId) {
        sensorCheckService.removeListener(lwpUserId);
    }

    public void addLwpUserServiceListener(final LwpUserServiceListener listener) {
        lwpUserService.addListener(listener);
    }

    public void removeLwpUserServiceListener(final LwpUserServiceListener listener) {
        lwpUserService.removeListener(listener);
    }

    public EmergencyEvent getLastLwpEvent(final int userId) {
        return emergencyEventService.getLastLwpEvent(userId);
    }

    public List<EmergencyEvent> getFilteredLwpEvents() {
        return emergencyEventService.getFilteredEmergencyEvents();
    }

    public Restriction<EmergencyEvent> getLwpEventRestriction() {
        return emergencyEventService.getRestriction();
    }

    public void setLwpEventRestriction(final Restriction<EmergencyEvent> restriction) {
        emergencyEventService.setRestriction(restriction);
    }

    public void requestLwpEvents() {
        emergencyEventService.requestLwpEvents();
    }

    public void checkSensors(final LwpUser lwpUser) {
        // Writes a fixed timestamp one second after the Unix epoch into the user and sends it
        // through updateLwpUser with a callback that does nothing, so nothing is sent while the
        // plugin is disabled.
        lwpUser.setLastSensorCheck("1970-01-01T00:00:01+00:00");
        updateLwpUser(lwpUser, success -> {});
    }
}
