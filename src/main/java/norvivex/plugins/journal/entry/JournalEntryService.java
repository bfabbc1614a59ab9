package norvivex.plugins.journal.entry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.model.User;
import norvivex.plugins.journal.entry.request.GetJournalEntriesRequest;
import norvivex.plugins.journal.entry.request.GetJournalEntryRequest;
import norvivex.plugins.journal.entry.request.GetJournalEntryUnreadCountRequest;
import norvivex.plugins.journal.entry.request.MarkAsReadRequest;
import norvivex.plugins.journal.restriction.condition.CountCondition;
import norvivex.plugins.notificationpane.entityes.LowBatteryWarningEntity;
import norvivex.service.LifecycleService;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

public class JournalEntryService implements LifecycleService, ConnectionServiceListener {

  /**
   * Size of the default count condition used in the initial restriction.
   */
  private static final int DEFAULT_COUNT = 100;
  private static final Gson gson = new GsonBuilder().create();
  private static final Logger logger = LoggerFactory.getLogger(JournalEntryService.class.getName());
  private final ConnectionService connectionService;
  private final List<JournalEntryServiceListener> listeners = new CopyOnWriteArrayList<>();
  private final ObservableList<JournalEntry> baseJournalEntries = FXCollections.observableArrayList();
  /**
   * Exposed view that hides guard tour entries. All changes go through the base list.
   */
  private final FilteredList<JournalEntry> journalEntries = new FilteredList<>(baseJournalEntries,
    this::filterValidEntry);
  /**
   * Volatile because request callbacks write it and other threads read it.
   */
  private volatile long unreadJournalEntryCount;
  private Restriction<JournalEntry> restriction = buildDefaultRestriction();

  public JournalEntryService(ConnectionService connectionService) {
    this.connectionService = connectionService;
  }

  private static Restriction<JournalEntry> buildDefaultRestriction() {
    Condition<JournalEntry> countCondition = new CountCondition(DEFAULT_COUNT);
    return new DefaultRestriction<>(Collections.singletonList(countCondition), LogicType.AND);
  }

  @Override
  public void init() {
    // Registers for connection events. The journal is fetched at once only when the server
    // session is up and no connect flow (authorisation) runs, otherwise on its connect event.
    connectionService.addListener(this);
    if (connectionService.isConnected() && !connectionService.isReconnectInProgress()) {
      onConnected();
    }
  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {
  }

  /**
   * Drops the connection listener and all service listeners. The loaded entries are kept.
   */
  @Override
  public void reset() {
    connectionService.removeListener(this);
    listeners.clear();
  }

  @Override
  public void onConnected() {
    requestJournalEntries();
  }

  @Override
  public void onDataReceived(String type, String data) {
    // Only pushed entry creations are handled. Other types, and blank type or data, are ignored.
    List<String> validTypes = Arrays.asList(
      "entry_create"
    );
    if (StringUtils.isBlank(type)
      || StringUtils.isBlank(data)
      || !validTypes.contains(type)) {
      return;
    }

    Type dataType = new TypeToken<List<JournalEntry>>() {
    }.getType();
    // Parses on the calling thread. Malformed JSON makes Gson throw here, and the exception goes
    // to the caller.
    List<JournalEntry> receivedEntries = gson.fromJson(data, dataType);

    // The list is changed on the FX thread. The unread count request is sent right away, without
    // waiting for that change.
    Platform.runLater(() -> applyPushedEntries(receivedEntries));
    updateUnreadJournalEntryCount();
  }

  /**
   * Runs on the FX thread. Each entry that passes the restriction and the guard tour filter is
   * added and reported to listeners one at a time, then the list is trimmed.
   */
  void applyPushedEntries(List<JournalEntry> receivedEntries) {
    if (receivedEntries == null) {
      return;
    }

    for (JournalEntry journalEntry : receivedEntries) {
      if (restriction.isValid(journalEntry) && filterValidEntry(journalEntry)) {
        showNotificationIfNeeded(journalEntry);

        baseJournalEntries.add(journalEntry);
        for (JournalEntryServiceListener listener : listeners) {
          listener.onJournalEntriesReceived(Collections.singletonList(journalEntry));
        }
      }
    }
    truncateJournalEntries();
  }

  private void showNotificationIfNeeded(JournalEntry journalEntry) {
    if (journalEntry == null) {
      return;
    }
    // Only battery warnings can raise a tray notification.
    if (StringUtils.equals(journalEntry.getSubtype(), "battery_warning")) {
      User user = Globals.SERVICE.getUserManager().getUser(journalEntry.getUserId());
      User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

      // Only crisis team members are notified about other users' low battery
      if (user == null
        || currentUser == null
        || (user.getId() == currentUser.getId())
        || "0".equals(currentUser.getConfigOrDefault("crisis_team_member", "0"))) {
        return;
      }

      Globals.SERVICE.getTrayNotifications().showNotify(new LowBatteryWarningEntity(user.getName()));
    }
  }

  public void requestJournalEntries() {
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    try {
      GetJournalEntriesRequest request = new GetJournalEntriesRequest(host, port, token, restriction);
      request.setResultCallback((httpStatusCode, receivedJournalEntries) -> {
        Platform.runLater(() -> {
          if (httpStatusCode == 200 && receivedJournalEntries != null) {
            // Snapshot taken before clearing, because clearing the base list also empties the
            // filtered view. Listeners get the removals before the new entries.
            List<JournalEntry> journalEntriesToRemove = new ArrayList<>(journalEntries);
            baseJournalEntries.clear();

            if (!journalEntriesToRemove.isEmpty()) {
              for (JournalEntryServiceListener listener : listeners) {
                listener.onJournalEntriesRemoved(journalEntriesToRemove);
              }
            }
            if (!receivedJournalEntries.isEmpty()) {
              baseJournalEntries.addAll(receivedJournalEntries);
              listeners.forEach(listener -> listener.onJournalEntriesReceived(receivedJournalEntries));
            }
          } else if (httpStatusCode == 401) {
            connectionService.onForbiddenErrorReceived();
          }
          // The unread count is refreshed whatever the status.
          updateUnreadJournalEntryCount();
        });
      });
      request.execute();
    } catch (Exception exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
  }

  public void markAllAsRead() {
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    try {
      MarkAsReadRequest request = new MarkAsReadRequest(host, port, token);
      request.setSuccessCallback(() -> {
        // After all entries are marked read, the whole list is fetched again instead of being
        // updated locally.
        requestJournalEntries();
        updateUnreadJournalEntryCount();
      });
      request.setFailureCallback((httpStatusCode) -> {
        if (httpStatusCode == 401) {
          connectionService.onForbiddenErrorReceived();
        }
      });
      request.execute();
    } catch (Exception exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
  }

  public void markAsRead(JournalEntry journalEntry) {
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    try {
      // A null entry throws here, before any request is made.
      MarkAsReadRequest request = new MarkAsReadRequest(host, port, token, journalEntry.getId());
      request.setSuccessCallback(() -> {
        // The entry is updated locally. Listeners hear about it only if the entry is still in the
        // visible list.
        journalEntry.setRead(true);
        if (journalEntries.contains(journalEntry)) {
          for (JournalEntryServiceListener listener : listeners) {
            listener.onJournalEntriesUpdated(Collections.singletonList(journalEntry));
          }
        }
        updateUnreadJournalEntryCount();
      });
      request.setFailureCallback((httpStatusCode) -> {
        if (httpStatusCode == 401) {
          connectionService.onForbiddenErrorReceived();
        }
      });
      request.execute();
    } catch (Exception exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
  }

  public void getJournalEntryById(int id, Consumer<JournalEntry> successCallback,
                                  Callback failureCallback) {
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    // A 401 is reported to the connection service first. The caller's failure callback is
    // optional.
    Consumer<Integer> failureCallbackWrapper = httpStatusCode -> {
      if (httpStatusCode == 401) {
        connectionService.onForbiddenErrorReceived();
      }
      if (failureCallback != null) {
        failureCallback.call();
      }
    };

    try {
      GetJournalEntryRequest request = new GetJournalEntryRequest(host, port, token, id);
      request.setSuccessCallback(successCallback);
      request.setFailureCallback(failureCallbackWrapper);
      request.execute();
    } catch (Exception exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
  }

  public List<JournalEntry> getJournalEntries() {
    return journalEntries;
  }

  public long getUnreadJournalEntryCount() {
    return unreadJournalEntryCount;
  }

  /**
   * Used by later fetches and by trimming, but not applied to entries already loaded.
   */
  public void setRestriction(Restriction<JournalEntry> restriction) {
    this.restriction = restriction;
  }

  public void addListener(JournalEntryServiceListener listener) {
    listeners.add(listener);
  }

  public void removeListener(JournalEntryServiceListener listener) {
    listeners.remove(listener);
  }

  private void updateUnreadJournalEntryCount() {
    String token = connectionService.getToken();
    String host = ConnectionUtil.getHostWithProtocol();
    int port = ConnectionUtil.getPort();

    try {
      GetJournalEntryUnreadCountRequest request = new GetJournalEntryUnreadCountRequest(host, port, token);
      request.setSuccessCallback(count -> {
        unreadJournalEntryCount = count;
        listeners.forEach(listener -> listener.onUnreadJournalEntryCountReceived(count));
      });
      request.setFailureCallback((httpStatusCode) -> {
        if (httpStatusCode == 401) {
          connectionService.onForbiddenErrorReceived();
        }
      });
      request.execute();
    } catch (Exception exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
  }

  private void truncateJournalEntries() {
    // Counts only visible entries, after sorting with JournalEntryComparator(true). For example,
    // with a per-page value of 100 and 103 entries, the first 3 after sorting are removed.
    List<JournalEntry> tempJournalEntries = new ArrayList<>(journalEntries);
    tempJournalEntries.sort(new JournalEntryComparator(true));
    int countToRemove = tempJournalEntries.size() - RestrictionUtil.getPerPageValue(restriction);
    List<JournalEntry> journalEntriesToRemove = (countToRemove > 0) ? tempJournalEntries.subList(0, countToRemove) : new ArrayList<>();
    if (countToRemove > 0) {
      // The removal is posted to a later FX pass. The sublist is a view of the local copy, which
      // is not changed after this.
      Platform.runLater(() -> {
        baseJournalEntries.removeAll(journalEntriesToRemove);
        for (JournalEntryServiceListener listener : listeners) {
          listener.onJournalEntriesRemoved(journalEntriesToRemove);
        }
      });
    }
  }

  private boolean filterValidEntry(JournalEntry journalEntry) {
    return !JournalEntryType.GUARD_TOUR.getValue().equals(journalEntry.getType());
  }

}
