/*
 * Sends an "emergency_stop" notification that names the current user as actor and lists the target
 * user ids, handing it to the connection manager. Both public entry points lead into send: one
 * targets a single user, the other every user the user manager knows. send does nothing when no
 * user is logged in or when there are no targets. The plugin offers no view, icon, name, protocol
 * handler, settings page or action views, and enable and disable only flip the enabled flag.
 */
package norvivex.plugins.emergencydropper;

import de.vontis.vontis.NorvivexProto;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.service.MessageType;
import norvivex.settings.SettingsPresenter;

/**
 * Sends the "emergency_stop" command, which tells the devices of the addressed users to leave their
 * emergency (SOS) state.
 */
public class EmergencyDropperPlugin extends Plugin {

    private static final Logger logger = LoggerFactory.getLogger(EmergencyDropperPlugin.class.getName());
    static final String NOTIFICATION_TYPE = "emergency_stop";

    public EmergencyDropperPlugin() {
        mWeight = 1000;
    }

    /**
     * A null user sends nothing; otherwise the target list has one element, e.g. a user with id 7
     * gives [7].
     */
    public void sendEmergencyStopCommand(User user) {
        if (user != null) {
            send(List.of(user.getId()));
        }
    }

    /**
     * Addresses every known user.
     */
    public void sendEmergencyStopCommandToAll() {
        // When the user manager knows no users the list is empty, and send returns without sending
        // anything.
        Collection<User> users = Globals.SERVICE.getUserManager().getUsers();
        send(users.stream().map(User::getId).collect(Collectors.toList()));
    }

    /**
     * Both checks run before anything is built, so a missing current user or an empty id list
     * means no notification and no log line.
     */
    private void send(List<Integer> userIds) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null || userIds.isEmpty()) {
            return;
        }
        // The actor is the logged-in user's id and every target id goes into the user id list, so
        // one message covers all addressed users.
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(currentUser.getId())
                .addAllUserId(userIds)
                .setType(NOTIFICATION_TYPE);
        logger.warn("send emergency stop to {}", userIds);
        // The builder itself, not a built message, is handed over together with
        // MessageType.Notification.
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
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
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
