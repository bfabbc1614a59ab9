/*
 * Keeps a JavaFX table of route users in step with the service's user manager. start loads the
 * users that pass filterUser into an observable list, indexes them by id, then registers as
 * observer; stop undoes this. The data flows from userEntries through a SortedList (selected
 * first, then online, then name) and a FilteredList into the view. Observer events change the list
 * and the index and schedule a debounced refresh, which re-applies the filter, redraws the view
 * and reports the visible selected ids to the selection callback.
 */
package norvivex.plugins.route_list.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.service.NorvivexService;

public class RouteListListViewController implements NorvivexService.UserObserver {

  private static final Logger logger =
      LoggerFactory.getLogger(RouteListListViewController.class.getName());
  private final RouteListListView routeListListView = new RouteListListView();
  private final ObservableList<RouteUserWrapper> userEntries =
      FXCollections.observableArrayList();
  private final SortedList<RouteUserWrapper> sortedItems;
  /**
   * Both predicates test visibility but are distinct objects; flushRefresh swaps between them so
   * the FilteredList sees a new predicate and re-tests every row.
   */
  private Predicate<RouteUserWrapper> predicate1;
  private Predicate<RouteUserWrapper> predicate2;
  private final FilteredList<RouteUserWrapper> filteredJournalEntries;
  /**
   * Id-to-wrapper index kept beside userEntries, so duplicate adds are skipped and removals need
   * no list search.
   */
  private final Map<Integer, RouteUserWrapper> entriesById = new HashMap<>();
  /**
   * playFromStart restarts the pause, so observer events less than 24 ms apart collapse into one
   * flushRefresh.
   */
  private static final Duration REFRESH_DEBOUNCE = Duration.millis(24);
  private final PauseTransition refreshDebounce = new PauseTransition(REFRESH_DEBOUNCE);
  /**
   * Invoked by userSelectionChanged without a null check, so it must be set before a refresh or a
   * selection change fires.
   */
  private Consumer<Set<Integer>> userSelectionChangedCallback;

  public void onFilterSwitch(Boolean filterPutOn) {
    routeListListView.onFilterSwitch(filterPutOn);
  }

  public void onFilterOfflineSwitch(Boolean filterPutOn) {
    routeListListView.onFilterOfflineSwitch(filterPutOn);
  }

  public void onHideUserSwitch(Boolean filterPutOn) {
    routeListListView.onHideSwitch(filterPutOn);
  }

  public void invalidateList() { routeListListView.invalidateList(); }

  public RouteListListViewController() {

    // Sorting
    sortedItems =
        new SortedList<>(userEntries, Comparator.comparing((RouteUserWrapper o) -> o.isSelected()).reversed()
            .thenComparing((o) -> o.getUser().isOnline(), Comparator.reverseOrder())
            .thenComparing(RouteUserWrapper::getName, norvivex.plugins.ComparatorUtils.NATURAL_STRING));

    predicate1 = (user) -> user.visibleProperty().getValue();
    predicate2 = (user) -> user.visibleProperty().getValue();


    // Filtering sits on top of the sorted list, so the view keeps the sort order.
    filteredJournalEntries = new FilteredList<>(sortedItems, predicate1);

    routeListListView.setItems(filteredJournalEntries);
    refreshDebounce.setOnFinished(e -> flushRefresh());
  }

  public void start() {
    // setAll replaces earlier entries, and the index below is rebuilt from the new list.
    userEntries.setAll(
        Globals.SERVICE.getUserManager().getUsers().stream()
            .filter(RouteListListViewController::filterUser)
            .map(RouteUserWrapper::new)
            .collect(Collectors.toList()));
    entriesById.clear();
    for (RouteUserWrapper wrapper : userEntries) {
      entriesById.put(wrapper.getId(), wrapper);
    }
    // Registered last, so observer events only arrive once the initial list and index exist.
    Globals.SERVICE.getUserManager().registerUserObserver(this);
  }

  private static boolean filterUser(User u) {
    var client = u.getConfigOrDefault("client_version", "");
    // Keeps users whose client_version contains "TFa" or "TFi" (case-sensitive) or "SDK" in any
    // case; a user without the key gets "" and is left out.
    return client.contains("TFa") || client.contains("TFi") || client.toUpperCase().contains("SDK");
  }

  public void stop() {
    Globals.SERVICE.getUserManager().unregisterUserObserver(this);
    refreshDebounce.stop();
    userEntries.clear();
    entriesById.clear();
  }

  public Node getView() {
    return routeListListView;
  }

  public void setPredicate(Predicate<? super RouteUserWrapper> predicate) {
    // Clearing first forces a re-test even when the same predicate object is passed again.
    filteredJournalEntries.setPredicate(null);
    filteredJournalEntries.setPredicate(predicate);
    routeListListView.refresh();
  }

  public void setOnUserSelectionChangedCallback(Consumer<Set<Integer>> callback) {
    userSelectionChangedCallback = callback;
    routeListListView.setOnUserSelectionChangesCallback((userset) -> {
          Platform.runLater(() -> {
            // Setting an equal comparator again on the FX thread makes the SortedList re-sort
            // after selection changes; the selection is reported right away, before that re-sort
            // runs.
            Comparator<RouteUserWrapper> comparator = Comparator.comparing((RouteUserWrapper o) -> o.isSelected()).reversed()
                .thenComparing((o) -> o.getUser().isOnline(), Comparator.reverseOrder())
                .thenComparing(RouteUserWrapper::getName, norvivex.plugins.ComparatorUtils.NATURAL_STRING);
            sortedItems.setComparator(comparator);
          });
          userSelectionChanged(userset);
        }
    );
  }

  private void userSelectionChanged(Set<Integer> userset) {
    // Keeps only ids the manager still knows and whose user is visible; unknown ids are dropped.
    var collect = userset.stream()
        .map(uid -> Globals.SERVICE.getUserManager().getUser(uid))
        .filter(u -> u != null && u.isVisible())
        .map(User::getId)
        .collect(Collectors.toSet());


    userSelectionChangedCallback.accept(
        collect
    );
  }

  @Override
  public void onUserAdded(User user) {
    // Skips ids already indexed and users filterUser rejects; a refresh is requested either way.
    if (!entriesById.containsKey(user.getId()) && filterUser(user)) {
      RouteUserWrapper wrapper = new RouteUserWrapper(user);
      entriesById.put(user.getId(), wrapper);
      userEntries.add(wrapper);
    }
    requestRefresh();
  }

  @Override
  public void onUserUpdated(User user) {
    // A tracked user is updated in place; an untracked one is added only if it passes filterUser,
    // and a tracked user is kept even if it no longer passes.
    RouteUserWrapper wrapper = entriesById.get(user.getId());
    if (wrapper != null) {
      wrapper.updateUserValue(user);
    } else if (filterUser(user)) {
      wrapper = new RouteUserWrapper(user);
      entriesById.put(user.getId(), wrapper);
      userEntries.add(wrapper);
    }
    requestRefresh();
  }

  private void requestRefresh() {
    refreshDebounce.playFromStart();
  }

  private void flushRefresh() {
    Predicate<? super RouteUserWrapper> current = filteredJournalEntries.getPredicate();
    // Swapping to the other identical predicate changes the predicate identity, which makes the
    // list re-filter; any other predicate is cleared and set again for the same effect.
    if (current == predicate1) {
      filteredJournalEntries.setPredicate(predicate2);
    } else if (current == predicate2) {
      filteredJournalEntries.setPredicate(predicate1);
    } else {
      filteredJournalEntries.setPredicate(null);
      filteredJournalEntries.setPredicate(current);
    }
    routeListListView.refresh();
    // Reports the selection set shared by all wrappers, filtered to visible users.
    userSelectionChanged(RouteUserWrapper.getSelectedRouteUsers());
  }

  @Override
  public void onUserRemoved(User user) {
    // Removing from the index first returns the wrapper to remove, if one is tracked.
    RouteUserWrapper wrapper = entriesById.remove(user.getId());
    if (wrapper != null) {
      userEntries.remove(wrapper);
    }
    requestRefresh();
  }

  @Override
  public void onUsersAdded(Collection<User> users) {
    // Each user requests its own refresh, and the debounce merges them.
    for (User user : users) {
      onUserAdded(user);
    }
  }

  @Override
  public void onUsersIngested(Collection<User> users) {
    // Batch form: new wrappers go into userEntries in one addAll, and the index is updated inside
    // the loop, so repeated ids within the batch are added once.
    List<RouteUserWrapper> fresh = new ArrayList<>(users.size());
    for (User user : users) {
      if (!entriesById.containsKey(user.getId()) && filterUser(user)) {
        RouteUserWrapper wrapper = new RouteUserWrapper(user);
        entriesById.put(user.getId(), wrapper);
        fresh.add(wrapper);
      }
    }
    if (!fresh.isEmpty()) {
      userEntries.addAll(fresh);
    }
    requestRefresh();
  }

  @Override
  public void removeAllUsers() {
    // Requests no refresh and leaves the shared selection set untouched.
    userEntries.clear();
    entriesById.clear();
  }

  public TableView<RouteUserWrapper> getTableView() {
    return routeListListView.getTableView();
  }
}
