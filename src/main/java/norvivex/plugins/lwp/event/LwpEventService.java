/*
 * Receives pushed emergency and low-battery messages from the connection service and keeps two
 * collections of emergency events: the latest event per user, and a filtered list of events that
 * pass the current restriction. Each change is reported to registered listeners. On start, and on
 * every reconnect, the filtered list is refetched from the server and replaced. The service also
 * builds emergency events and sends start and stop requests, passing along the token, host, port
 * and a device id. init must run before pushed emergencies arrive, because emergency handling uses
 * the channel plugin that init looks up.
 */
package norvivex.plugins.lwp.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.WorkingDirectoryManager;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.model.Channel;
import norvivex.model.Gps;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.plugins.indoor.IndoorLocalizationPlugin;
import norvivex.plugins.indoor.position.IndoorPosition;
import norvivex.plugins.indoor.position.NormalizedCoordinates;
import norvivex.plugins.lwp.event.restriction.LwpEventRestrictionBuilder;
import norvivex.plugins.lwp_emergency.view.utils.LwpEventComparator;
import norvivex.plugins.notificationpane.entityes.EmergencyNotifyEntity;
import norvivex.plugins.notificationpane.entityes.LowBatteryWarningEntity;
import norvivex.plugins.route_list.list.RouteUserWrapper;
import norvivex.plugins_common.local_map.position.GpsPosition;
import norvivex.service.LifecycleService;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

public class LwpEventService implements LifecycleService, ConnectionServiceListener {

  /**
   * A single Gson with default settings. It parses pushed payloads and reads and writes the events
   * file.
   */
  public static final Gson gson;

  static {
    final GsonBuilder gsonBuilder = new GsonBuilder();

    gson = gsonBuilder.create();
  }

  private static final Logger logger = LoggerFactory.getLogger(LwpEventService.class.getName());

  /**
   * Resolved on every call, so it follows whatever the active working directory is at that moment.
   */
  private static String getLwpEventsSavePath() {
    return WorkingDirectoryManager.getInstance().getActivePath() + "/lwp-events.json";
  }

  private final ConnectionService connectionService;
  /**
   * Copy-on-write lets a listener add or remove listeners while a forEach notification is running;
   * each iteration sees a snapshot.
   */
  private final List<LwpEventServiceListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Keyed by user id. Each accepted emergency push replaces that user's earlier entry. Only reset
   * removes entries.
   */
  private final Map<Integer, EmergencyEvent> lastLwpEvents = new ConcurrentHashMap<>();
  /**
   * Returned as-is by getFilteredEmergencyEvents, so callers see the live list. truncateLwpEvents
   * trims it and requestLwpEvents replaces its whole content.
   */
  private final List<EmergencyEvent> filteredEmergencyEvents = new CopyOnWriteArrayList<>();
  private ChannelPlugin channelPlugin;
  /**
   * setRestriction swaps this without refetching. The new value is sent by the next
   * requestLwpEvents and is used when truncating.
   */
  private Restriction<EmergencyEvent> restriction = LwpEventRestrictionBuilder.buildDefaultRestriction();

  public LwpEventService(ConnectionService connectionService) {
    this.connectionService = connectionService;
  }

  @Override
  public void init() {
    // Registration routes onDataReceived and onConnected calls here. The channel plugin is looked
    // up once and reused for every emergency push.
    connectionService.addListener(this);
    channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
  }

  @Override
  public void start() {
    // Treats start like a fresh connection, which triggers the initial fetch of the filtered list.
    onConnected();
  }

  @Override
  public void stop() {
  }

  @Override
  public void reset() {
    // Unregisters from the connection service and drops all state. The restriction and the channel
    // plugin are kept.
    connectionService.removeListener(this);
    listeners.clear();
    lastLwpEvents.clear();
    filteredEmergencyEvents.clear();
  }


  @Override
  public void onDataReceived(String type, String data) {
    // Any message type other than these three is ignored.
    switch (type) {
      case "emergency":
        processEmergencyEvent(data);
        break;
      case "emergency_update":
        processEmergencyUpdateEvent(data);
        break;
      case "device_battery_low":
        processDeviceBatteryLowEvent(data);
        break;
      default:
        break;
    }
  }

  /**
   * Skips the event if the payload did not parse, if the user id is zero or negative, or if the
   * event is about the logged-in user's own device. Otherwise it logs and shows a tray warning. If
   * the user is unknown locally, the warning gets a null name.
   */
  void processDeviceBatteryLowEvent(String data) {
    DeviceBatteryLowEvent event = parseDeviceBatteryLow(data);
    if (event == null || event.getUserId() <= 0) return;
    User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
    if (isOwnDevice(event.getUserId(), currentUser)) {
      return;
    }
    User user = Globals.SERVICE.getUserManager().getUser(event.getUserId());
    logger.warn("Low battery reported for user {}: {}", event.getUserId(), event.getMessage());
    Globals.SERVICE.getTrayNotifications()
        .showNotify(new LowBatteryWarningEntity(user != null ? user.getName() : null));
  }

  // Parse the device_battery_low JSON payload into a DeviceBatteryLowEvent. Returns null on malformed JSON.
  static DeviceBatteryLowEvent parseDeviceBatteryLow(String data) {
    if (StringUtils.isBlank(data)) {
      return null;
    }
    try {
      return gson.fromJson(data, DeviceBatteryLowEvent.class);
    } catch (Exception malformed) {
      // Logs only the exception message, with no stack trace.
      logger.error("Unparsable device_battery_low payload: {}", malformed.getMessage());
      return null;
    }
  }

  // True when the low-battery event refers to our own device.
  static boolean isOwnDevice(int eventUserId, User currentUser) {
    // With no logged-in user this returns false, so the warning is still shown.
    return currentUser != null && currentUser.getId() == eventUserId;
  }

  /**
   * Updates touch neither stored collection and are not checked against the restriction. They are
   * only GPS-fixed and forwarded, unless their type is battery_warning.
   */
  private void processEmergencyUpdateEvent(String data) {
    EmergencyEvent emergencyEvent = getEmergencyEventFromJson(data);
    fixEmergencyEventGps(emergencyEvent);
    if (isTypeValid(emergencyEvent)) {
      listeners.forEach(listener -> listener.onLwpEventUpdated(emergencyEvent));
    }
  }

  private void processEmergencyEvent(String data) {
    EmergencyEvent emergencyEvent = getEmergencyEventFromJson(data);
    User user = Globals.SERVICE.getUserManager().getUser(emergencyEvent.getUserId());
    // Uses the user's own channel if it is set, otherwise looks it up by the user's internal
    // channel id. An unknown user leaves the channel null.
    Channel userChannel =
        user == null ? null :
            (user.getChannel() != null ? user.getChannel() : channelPlugin.getChannel(user.getInternalChannelId()));
    User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
    // The forbidden-channel check only applies when someone is logged in and the sender's channel
    // could be resolved.
    if (!isTypeValid(emergencyEvent) ||
        (currentUser != null && userChannel != null && EmergencyPlugin.isEmergencyChannelForbidden(userChannel.getId()))) {
      return;
    }
    // The notification is decided before the restriction check, so an event that is filtered out
    // can still produce a tray notification.
    showNotificationIfNeeded(emergencyEvent);
    if (restriction.isValid(emergencyEvent)) {
      filteredEmergencyEvents.add(emergencyEvent);
    }
    // The per-user map is updated whether or not the event passed the restriction.
    lastLwpEvents.put(emergencyEvent.getUserId(), emergencyEvent);
    listeners.forEach(listener -> listener.onLwpEventReceived(emergencyEvent));
    // Trimming runs after listeners have been told about the new event, so they may receive it and
    // then see it in a removal batch.
    truncateLwpEvents();
  }

  @NotNull
  private EmergencyEvent getEmergencyEventFromJson(String data) {
    EmergencyEvent emergencyEvent = gson.fromJson(data, EmergencyEvent.class);
    // Every pushed event gets Integer.MAX_VALUE as its id, overwriting any id in the payload.
    emergencyEvent.setId(Integer.MAX_VALUE);
    // Outside TRPro the receive time is the local clock at parse time. In TRPro it is parsed from
    // the event's own time field.
    if(!ApplicationTypeUtil.isTRPro()) {
      emergencyEvent.setReceiveTimestamp(System.currentTimeMillis());
    }else {
      emergencyEvent.setReceiveTimestamp(TimeUtils.getTimeMillis(emergencyEvent.getTime()));
    }
    return emergencyEvent;
  }

  /**
   * The event is stamped with the current time. A 401 goes to the connection service's forbidden
   * handler and resultHandler is not called. Any other status passes the returned emergency id to
   * resultHandler.
   */
  public void createEmergencyStartEvent(int userId,
                                        EmergencyEventType type,
                                        String description,
                                        GpsPosition gpsPosition,
                                        Consumer<Integer> resultHandler) {
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    EmergencyEvent event = buildEvent(userId, type, description, gpsPosition, new Date());
    User user = Globals.SERVICE.getUserManager().getUser(event.getUserId());
    // Unknown users, or users without a device_id config, give an empty string here.
    String deviceId = user != null ? user.getConfigOrDefault("device_id", "") : "";
    StartEmergencyRequest request = new StartEmergencyRequest(host, port, token, deviceId);
    request.setEvent(event);
    request.setResultCallback((httpStatusCode, emergencyId) -> {
      if (httpStatusCode == 401) {
        connectionService.onForbiddenErrorReceived();
      } else {
        resultHandler.accept(emergencyId);
      }
    });
    request.execute();
  }

  /**
   * The event id is attached through the six-argument buildEvent. Only 401 gets handling; every
   * other status is ignored.
   */
  public void createEmergencyStopEvent(int eventId,
                                       int userId,
                                       EmergencyEventType type,
                                       String description,
                                       GpsPosition gpsPosition) {
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    EmergencyEvent event = buildEvent(eventId, userId, type, description, gpsPosition, new Date());
    User user = Globals.SERVICE.getUserManager().getUser(event.getUserId());
    String deviceId = user != null ? user.getConfigOrDefault("device_id", "") : "";
    StopEmergencyRequest request = new StopEmergencyRequest(host, port, token, deviceId);
    request.setEvent(event);
    request.setResultCallback(httpStatusCode -> {
      if (httpStatusCode == 401) {
        connectionService.onForbiddenErrorReceived();
      }
    });
    request.execute();
  }

  public EmergencyEvent buildEvent(int userId,
                               EmergencyEventType type,
                               String description,
                               GpsPosition gpsPosition,
                               Date date) {
    EmergencyEvent event = new EmergencyEvent();
    event.setUserId(userId);
    event.setServerId(ConnectionUtil.getServerId());
    event.setType(type.getValue());

    // When the indoor plugin is present, an indoor position is always attached. It stays empty if
    // the logged-in user has no known position. The position comes from the current user, not from
    // userId.
    IndoorLocalizationPlugin indoorPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndoorLocalizationPlugin.class);
    if (indoorPlugin != null) {
      IndoorPosition indoorPosition = new IndoorPosition();
      event.setIndoorPosition(indoorPosition);

      User user = Globals.SERVICE.getUserManager().getCurrentUser();
      if (user != null) {
        IndoorPosition userPosition = indoorPlugin.getUserPosition(user.getId());
        if (userPosition != null) {
          indoorPosition.setIndoorLevelId(userPosition.getIndoorLevelId());
          indoorPosition.setIndoorLocationId(userPosition.getIndoorLocationId());
          indoorPosition.setNormalizedCoordinates(new NormalizedCoordinates(userPosition.getX(), userPosition.getY()));
        }
      }
    }
    // GPS is optional. A null position leaves the event without GPS.
    if (gpsPosition != null) {
      Gps gps = new Gps(gpsPosition.getLatitude(), gpsPosition.getLongitude());
      event.setGps(gps);
    }

    // The date is stored as an RFC-formatted string, which later serves as part of the duplicate
    // check in addLwpEventToJson.
    event.setTime(TimeUtils.toRfcString(date.getTime()));
    event.setDescription(description);
    return event;
  }

  public EmergencyEvent buildEvent(int eventId,
                               int userId,
                               EmergencyEventType type,
                               String description,
                               GpsPosition gpsPosition,
                               Date date) {
    EmergencyEvent event = buildEvent(userId, type, description, gpsPosition, date);
    // Overwrites whatever id the five-argument build left, so the stop request refers to an
    // existing emergency.
    event.setId(eventId);
    return event;
  }

  private void showNotificationIfNeeded(EmergencyEvent emergencyEvent) {
    User user = Globals.SERVICE.getUserManager().getUser(emergencyEvent.getUserId());
    User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
    // No notification if either user is unknown, if the sender is the current user, or if the
    // current user's crisis_team_member config is "0". A missing config defaults to "0", so it
    // suppresses notifications too.
    if (user == null ||
        currentUser == null ||
        user.getId() == currentUser.getId() ||
        "0".equals(currentUser.getConfigOrDefault("crisis_team_member", "0"))) {
      return;
    }
    EmergencyNotifyEntity entity = new EmergencyNotifyEntity(
        user.getName(),
        EmergencyEventType.getByValue(emergencyEvent.getType()).getLabel(),
        StringUtils.defaultString(emergencyEvent.getDescription()),
        RouteUserWrapper.getAdvUserInfo(user),
        false
    );
    Globals.SERVICE.getTrayNotifications().showNotify(entity);
  }

  /**
   * Keeps at most the restriction's per-page count. For example, with 12 events and a page size of
   * 10, the copy is sorted and its first 2 entries are removed from the shared list. Listeners are
   * notified even when nothing was removed, with an empty list.
   */
  private void truncateLwpEvents() {
    // Sorting a copy keeps the shared list's order untouched.
    List<EmergencyEvent> tempEmergencyEventList = new ArrayList<>(filteredEmergencyEvents);
    tempEmergencyEventList.sort(new LwpEventComparator(true));

    int countToRemove = tempEmergencyEventList.size() - RestrictionUtil.getPerPageValue(restriction);
    List<EmergencyEvent> emergencyEventsToRemove;
    if(countToRemove > 0) {
      // A view over the sorted copy. removeAll then matches those events in the shared list
      // through EmergencyEvent.equals.
      emergencyEventsToRemove = tempEmergencyEventList.subList(0,countToRemove);
    } else {
      emergencyEventsToRemove = new ArrayList<>();
    }

    if(countToRemove > 0) {
      filteredEmergencyEvents.removeAll(emergencyEventsToRemove);
    }
    listeners.forEach(listener -> listener.onFilteredLwpEventsRemoved(emergencyEventsToRemove));
  }

  @Override
  public void onConnected() {
    requestLwpEvents();
  }

  /**
   * The restriction is sent with the request and is not re-applied locally. Errors while building
   * or executing the request are logged rather than thrown.
   */
  public void requestLwpEvents() {
    logger.warn("lwp event check");
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    try {
      GetLwpEmergencyRequest request = new GetLwpEmergencyRequest(host, port, token, restriction);
      request.setResultCallback((httpStatusCode, lwpEvents) -> {
        // Only a 200 with a body replaces the list. The old contents are cleared and reported as
        // removed (skipped when already empty), then the new battery_warning-free events are added
        // and reported. Any status other than 200 or 401 leaves the list as it was.
        if (httpStatusCode == 200 && lwpEvents != null) {
          List<EmergencyEvent> emergencyEventsToRemove = new ArrayList<>(filteredEmergencyEvents);
          filteredEmergencyEvents.clear();
          if (emergencyEventsToRemove.size() > 0) {
            listeners.forEach(listener -> listener.onFilteredLwpEventsRemoved(emergencyEventsToRemove));
          }
          List<EmergencyEvent> filteredEventList = filterValidEvents(lwpEvents);
          filteredEmergencyEvents.addAll(filteredEventList);
          listeners.forEach(listener -> listener.onFilteredLwpEventsReceived(filteredEventList));
        } else if (httpStatusCode == 401) {
          connectionService.onForbiddenErrorReceived();
        }
      });
      request.execute();
    } catch (Exception exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
  }

  public List<EmergencyEvent> getFilteredEmergencyEvents() {
    return filteredEmergencyEvents;
  }

  public void addListener(LwpEventServiceListener listener) {
    listeners.add(listener);
  }

  public void removeListener(LwpEventServiceListener listener) {
    listeners.remove(listener);
  }

  public EmergencyEvent getLastLwpEvent(int userId) {
    return lastLwpEvents.get(userId);
  }

  public Restriction<EmergencyEvent> getRestriction() {
    return restriction;
  }

  public void setRestriction(Restriction<EmergencyEvent> restriction) {
    this.restriction = restriction;
  }

  /**
   * Creates an empty file if none exists and treats blank content as an empty array. On any error
   * it logs and returns what was read so far, normally an empty list.
   */
  private List<EmergencyEvent> loadLwpEventsFromJson() {
    List<EmergencyEvent> emergencyEvents = new ArrayList<>();
    String jsonString;
    try {
      if (!Files.exists(Paths.get(getLwpEventsSavePath()), LinkOption.NOFOLLOW_LINKS)) {
        Files.createFile(Paths.get(getLwpEventsSavePath()));
      }
      jsonString = new String(Files.readAllBytes(Paths.get(getLwpEventsSavePath())), StandardCharsets.UTF_8);
      jsonString = StringUtils.isNotBlank(jsonString) ? jsonString : "[]";
      Type dataType = new TypeToken<List<EmergencyEvent>>() {
      }.getType();
      emergencyEvents.addAll(gson.fromJson(jsonString, dataType));
    } catch (Exception exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
    return emergencyEvents;
  }

  /**
   * An event counts as a duplicate when a saved entry has the same user id and the same time
   * string. A new event causes the whole list to be rewritten to the file.
   */
  private void addLwpEventToJson(EmergencyEvent emergencyEvent) {
    List<EmergencyEvent> emergencyEvents = loadLwpEventsFromJson();
    boolean isNewLwpEvent = true;
    for (EmergencyEvent savedEmergencyEvent : emergencyEvents) {
      if (savedEmergencyEvent.getUserId() == emergencyEvent.getUserId() &&
          savedEmergencyEvent.getTime().equals(emergencyEvent.getTime())) {
        isNewLwpEvent = false;
        break;
      }
    }
    if (isNewLwpEvent) {
      emergencyEvents.add(emergencyEvent);
      try {
        Type dataType = new TypeToken<List<EmergencyEvent>>() {
        }.getType();
        Files.write(Paths.get(getLwpEventsSavePath()), gson.toJson(emergencyEvents, dataType).getBytes(StandardCharsets.UTF_8));
      } catch (Exception exception) {
        logger.error(ExceptionUtils.buildStackTrace(exception));
      }
    }
  }

  private List<EmergencyEvent> filterValidEvents(List<EmergencyEvent> emergencyEvents) {
    return emergencyEvents.stream().filter(this::isTypeValid).collect(Collectors.toList());
  }

  private boolean isTypeValid(EmergencyEvent emergencyEvent) {
    // battery_warning is the only type excluded. Any other type, including null, is accepted.
    List<String> invalidTypes = Arrays.asList("battery_warning");
    return !invalidTypes.contains(emergencyEvent.getType());
  }

  /**
   * Fills missing indoor data from the event. The indoor user id is copied when it is zero, and a
   * random id is set when the id is null or zero. Indoor GPS replaces the event's GPS when that is
   * missing or exactly 0,0. For example, GPS (0, 0) with indoor coordinates present becomes those
   * coordinates.
   */
  public static void fixEmergencyEventGps(EmergencyEvent emergencyEvent) {
    IndoorPosition indoorPosition = emergencyEvent.getIndoorPosition();
    if(indoorPosition != null && emergencyEvent != null) {
      if (indoorPosition.getUserId() == 0 && emergencyEvent.getUserId() != 0) {
        indoorPosition.setUserId((long) emergencyEvent.getUserId());
      }

      if (indoorPosition.getId() == null || indoorPosition.getId() == 0) {
        indoorPosition.setId((long) (Math.random() * Long.MAX_VALUE));
      }

      if (indoorPosition.getGpsCoordinates() != null &&
          (emergencyEvent.getGps() == null ||
              (emergencyEvent.getGps().getLatitude() == 0 && emergencyEvent.getGps().getLongitude() == 0))) {
        emergencyEvent.setGps(new Gps(indoorPosition.getGpsCoordinates().getLat(), indoorPosition.getGpsCoordinates().getLon()));
      }
    }
  }

}
