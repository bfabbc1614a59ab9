/*
 * Keeps JavaFX tables of call queue entries in step with a CallQueueEntryService and with user
 * presence. Entries live in one observable source list, wrapped first by a sorted view and then by
 * a filtered view, and that filtered view backs both the main and the auxiliary table. Service and
 * user callbacks hand their work to the FX application thread through Platform.runLater, where
 * entries are merged by id, updated or removed, and then re-filtered and re-sorted by reorderList.
 * start registers both observers and loads the current entries; stop unregisters them and clears
 * the list.
 */
package norvivex.plugins.call_queue.view.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.CallQueueChannelSetting;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueueEntryComparator;
import norvivex.plugins.call_queue.entry.CallQueueEntryService;
import norvivex.plugins.call_queue.entry.CallQueueEntryServiceListener;
import norvivex.plugins.call_queue.settings.CallQueueSettings;
import norvivex.plugins.call_queue.settings.CallQueueSettingsKey;
import norvivex.plugins.call_queue.settings.ChannelCallQueueManager;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.permission.PermissionPlugin;
import norvivex.service.NorvivexService;

public class CallQueueEntryListViewController implements CallQueueEntryServiceListener, NorvivexService.UserObserver {
    private final static Logger logger = LoggerFactory.getLogger(CallQueueEntryListViewController.class.getName());
    private final CallQueueEntryListView callQueueEntryListView = new CallQueueEntryListView();
    private final CallQueueEntryAuxiliaryListView callQueueEntryAuxiliaryListView = new CallQueueEntryAuxiliaryListView();
    private final CallQueueEntryService callQueueEntryService;
    /**
     * Read by isClosed each time the predicate runs, so changing it has no effect until the list
     * is re-filtered, for example by reorderList.
     */
    public boolean showClosed = false;

    /**
     * Only this source list is ever changed; the sorted and filtered lists are live views over it,
     * so edits here show in both tables.
     */
    private final ObservableList<CallQueueEntry> callQueueEntries = javafx.collections.FXCollections.observableArrayList();
    private final SortedList<CallQueueEntry> sortedCallQueueEntries = new SortedList<>(callQueueEntries,new CallQueueEntryComparator(true));
    /**
     * Starts by showing everything; onCallQueueEntriesReceived swaps in isClosed on the first
     * load.
     */
    private final FilteredList<CallQueueEntry> filteredCallQueueEntries =
            new FilteredList<>(sortedCallQueueEntries, journalEntry -> true);

    /**
     * Clicks on either table go to onTableClicked, which reads the selection from the main table
     * only.
     */
    public CallQueueEntryListViewController(CallQueueEntryService callQueueEntryService) {
        this.callQueueEntryService = callQueueEntryService;
        callQueueEntryListView.setItems(filteredCallQueueEntries);
        callQueueEntryListView.getTableView().setOnMouseClicked(event -> onTableClicked());
        callQueueEntryAuxiliaryListView.setItems(filteredCallQueueEntries);
        callQueueEntryAuxiliaryListView.getTableView().setOnMouseClicked(event -> onTableClicked());
    }

    /**
     * Checks whether the entry's target channel (or, for a temporary channel, its parent)
     * is one of the user's queued channels accepting that kind of call request.
     */
    public static boolean checkCallQueueAndUserChannels(CallQueueEntry callQueueEntry) {
        // Every failing branch yields false; only a missing target channel returns the
        // removed-channel setting instead.
        boolean accept = false;

        CallQueuePlugin callQueuePlugin = Globals.SERVICE.
                getPluginManager().getPlugin(CallQueuePlugin.class);
        ChannelCallQueueManager channelCallQueueManager = callQueuePlugin.getChannelCallQueueManager();
        ChannelPlugin channelPlugin = Globals.SERVICE.
                getPluginManager().getPlugin(ChannelPlugin.class);

        if (channelCallQueueManager != null) {
            Set<CallQueueChannelSetting> userChannels = channelCallQueueManager.getQueuedChannelsList();
            if (userChannels != null && userChannels.size() > 0) {
                Channel channel;
                // A channel counts as missing only when getChannel returns null and
                // channelIsExists also denies it; a channel known to exist but not loaded still
                // passes this check, and then falls to the null branch below.
                boolean channelIsNotExist = false;
                if (channelPlugin.getChannel(callQueueEntry.getTargetChannel()) == null &&
                        !channelPlugin.channelIsExists(callQueueEntry.getTargetChannel())) {
                    channelIsNotExist = true;
                }
                // canEnter is evaluated only for channels that exist, because of the
                // short-circuit.
                if (!channelIsNotExist &&
                        Globals.SERVICE.getPluginManager().getPlugin(PermissionPlugin.class).
                                canEnter(callQueueEntry.getTargetChannel())) {
                    channel = channelPlugin.
                            getChannel(callQueueEntry.getTargetChannel());
                    if (channel != null) {
                        if (!channel.isTemporary()) {
                            // The search stops at the first setting whose id matches, so only that
                            // setting's static flag decides the result.
                            for (CallQueueChannelSetting userChannel : userChannels) {
                                if (userChannel.getChannelId() == channel.getId()) {
                                    if (userChannel.isAcceptStaticCallRequest()) {
                                        accept = true;
                                    }
                                    break;
                                }
                            }
                        } else {
                            // A temporary channel is judged by its parent. For example, target 7
                            // is temporary with parent 3, parent 3 is permanent and enterable, and
                            // the user's setting for 3 accepts dynamic requests, so the result is
                            // true whatever the static flag says.
                            int parentChannelId = channel.getParentId();
                            Channel parentChannel = channelPlugin.getChannel(parentChannelId);
                            if (parentChannel != null && !parentChannel.isTemporary() && Globals.SERVICE.getPluginManager().getPlugin(PermissionPlugin.class).canEnter(parentChannelId)) {
                                for (CallQueueChannelSetting userChannel : userChannels) {
                                    if (userChannel.getChannelId() == parentChannelId) {
                                        if (userChannel.isAcceptDynamicCallRequest()) {
                                            accept = true;
                                        }
                                        break;
                                    }
                                }
                            } else {
                                accept = false;
                            }
                        }
                    } else {
                        accept = false;
                    }
                } else {
                    if (!channelIsNotExist) {
                        accept = false;
                    } else {
                        // Boolean.parseBoolean returns true only for the text "true" in any case;
                        // a null or any other value means false. This branch is reached only when
                        // the user has at least one queued channel.
                        boolean allowCallRequestFromRemovedChannels =
                                Boolean.parseBoolean(NorvivexDC.SETTINGS.getSettings(CallQueueSettings.class).getApplicationSetting(CallQueueSettingsKey.ALLOW_CALL_REQUEST_FROM_REMOVED_CHANNEL.getKey()));
                        return allowCallRequestFromRemovedChannels;
                    }
                }
            } else {
                accept = false;
            }
        } else {
            accept = false;
        }
        return accept;
    }

    /**
     * The listener is added before the snapshot is loaded, so an entry may come both from a
     * callback and from the snapshot; the id merge in onCallQueueEntriesReceived updates it in
     * place instead of adding it twice.
     */
    public void start() {
        callQueueEntryService.updateUnreadCallQueueEntryCount();
        callQueueEntryService.addListener(this);
        onCallQueueEntriesReceived(callQueueEntryService.getCallQueueEntries(), true);
        Globals.SERVICE.getUserManager().registerUserObserver(this);
    }

    public void stop() {
        callQueueEntryService.removeListener(this);
        this.callQueueEntries.clear();
        Globals.SERVICE.getUserManager().unregisterUserObserver(this);
    }

    @Override
    public void onCallQueueEntriesReceived(List<CallQueueEntry> _callQueueEntries, boolean block) {
        // Copied before deferring so that later changes by the caller to its own list do not reach
        // the merge; the copy is consumed as matches are found.
        List<CallQueueEntry> tempList = new ArrayList<>(_callQueueEntries);

        Platform.runLater(() -> {
            ArrayList<CallQueueEntry> tempCallQueueEntriesList = new ArrayList<>(callQueueEntries);
            ArrayList<CallQueueEntry> tempListCopy;
            // For existing ids {1,2,3} and incoming {2,4}: entry 2 gets the new values, 4 is
            // appended, and with block set 1 and 3 are removed, giving {2,4}; without block the
            // result is {1,2,3,4}.
            for (CallQueueEntry oldCallQueueEntry : tempCallQueueEntriesList) {
                boolean callQueueEntryUpdated = false;
                tempListCopy = new ArrayList<>(tempList);
                for (CallQueueEntry newCallQueueEntry : tempListCopy) {
                    if (oldCallQueueEntry.getId() == newCallQueueEntry.getId()) {
                        callQueueEntryUpdated = true;
                        oldCallQueueEntry.apply(newCallQueueEntry);
                        // Each match removes one incoming copy, so a second incoming entry with
                        // the same id stays in tempList and is appended.
                        tempList.remove(newCallQueueEntry);
                        break;
                    }
                }
                // A true block means the incoming list is the full set, so any entry not present
                // in it is dropped.
                if (!callQueueEntryUpdated && block) {
                    callQueueEntries.remove(oldCallQueueEntry);
                }
                if(oldCallQueueEntry.isCrossServer() &&
                            !oldCallQueueEntry.isCrcqConnExist() &&
                             !"closed".equalsIgnoreCase(oldCallQueueEntry.getStatus())){
                    oldCallQueueEntry.setStatus("closed");
                }
            }
            // Whatever is left in tempList has no id in the list and is added as new.
            callQueueEntries.addAll(tempList);
            NorvivexService.UserManager userManager = Globals.SERVICE.getUserManager();
            Collection<User> users = userManager.getVisibleUsers();
            // Only online users are applied here, so entries of users who went offline keep their
            // previous flag.
            for (User user : users) {
                if (user.isOnline()) {
                    updateUserInList(user);
                }
            }
            getCallQueueFilteredList().setPredicate(this::isClosed);
            if (block) {
                callQueueEntryListView.setItems(filteredCallQueueEntries);
            }

            reorderList();
        });
    }

    /**
     * Deferred again so it runs after the current FX work. Installing a fresh predicate wrapper
     * and a new comparator instance changes the property values, which makes FilteredList
     * re-filter and SortedList re-sort even when the rules are the same; a null predicate throws
     * in the wrapping and ends up in the warning log.
     */
    public void reorderList() {
        Platform.runLater(() -> {
            try {
                Predicate<? super CallQueueEntry> predicate = filteredCallQueueEntries.getPredicate();
                setPredicate(predicate);
                getCallQueueSortedList().setComparator(new CallQueueEntryComparator(true));
            } catch (Exception ex) {
                logger.warn(ex.getMessage());
            }
        });
    }

    @Override
    public void onCallQueueEntriesUpdated(List<CallQueueEntry> updatedEntries, boolean isInProgress) {
        // Without in-progress data, the work is only a re-sort and re-filter, queued behind
        // pending FX work.
        if (!isInProgress) {
            Platform.runLater(this::reorderList);
        } else {
            Platform.runLater(() -> {
                // Every list entry with a matching id gets the five copied fields; updatedEntries
                // is read later on the FX thread, not copied first.
                for (CallQueueEntry callQueue : updatedEntries)
                    for (CallQueueEntry itemInList : callQueueEntries)
                        if (itemInList.getId() == callQueue.getId()) {
                            itemInList.setClosedDateTime(callQueue.getClosedDateTime());
                            itemInList.setPriority(callQueue.getPriority());
                            itemInList.setAcceptedBy(callQueue.getAcceptedBy());
                            itemInList.setAcceptedDateTime(callQueue.getAcceptedDateTime());
                            itemInList.setStatus(callQueue.getStatus());
                        }
                CallQueueFilterRefresh.forceRefilter(filteredCallQueueEntries);
                reorderList();
            });
        }
    }

    @Override
    public void onCallQueueEntriesRemoved(List<CallQueueEntry> callQueueEntriesToRemove, boolean remove) {
        Platform.runLater(() -> {
            for (CallQueueEntry callQueueEntrityToRemove : callQueueEntriesToRemove)
                for (CallQueueEntry callQueueEntryInList : new ArrayList<>(callQueueEntries)) {
                    if (callQueueEntryInList.getId() == callQueueEntrityToRemove.getId()) {
                        // Status and close time are copied before any removal; when remove is
                        // false the entry stays, and isClosed hides it if its new status is
                        // closed.
                        callQueueEntryInList.setStatus(callQueueEntrityToRemove.getStatus());
                        callQueueEntryInList.setClosedDateTime(callQueueEntrityToRemove.getClosedDateTime());
                        if (remove) {
                            try {
                                callQueueEntries.remove(callQueueEntryInList);
                            } catch (Exception ex) {
                                logger.warn(ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
                            }
                        }
                    }
                }
            CallQueueFilterRefresh.forceRefilter(filteredCallQueueEntries);
            reorderList();
        });
    }

    /**
     * True means the entry is shown. With showClosed off, only a status equal to "closed" in any
     * case is hidden, while null entries and null statuses stay visible; with it on, every entry
     * is shown.
     */
    private boolean isClosed(CallQueueEntry callQueueEntry) {
        boolean isClosed;
        if (!showClosed) {
            isClosed = callQueueEntry == null || callQueueEntry.getStatus() == null ||
                    !callQueueEntry.getStatus().equalsIgnoreCase("closed");
        } else {
            isClosed = true;
        }
        return isClosed;
    }

    @Override
    public void onUnreadCallQueueEntryCountReceived(long count) {
        // The count is forwarded only when it is positive and the main table currently shows at
        // least one entry.
        if (count > 0 && callQueueEntryListView.getTableView().getItems().size() > 0) {
            CallQueuePlugin callQueuePlugin = Globals.SERVICE.getPluginManager().getPlugin(CallQueuePlugin.class);
            callQueuePlugin.onUnreadCallQueueEntryCountReceived(count);
        }
    }

    public Node getView() {
        return callQueueEntryListView;
    }

    public Pane getAuxiliaryView() {
        return callQueueEntryAuxiliaryListView;
    }

    /**
     * Added, removed and bulk-added users are ignored; online flags change only through
     * onUserUpdated and each received batch.
     */
    @Override
    public void onUserAdded(User user) {
    }

    @Override
    public void onUserUpdated(User user) {
        // Acts only when isChanged(0) reports true, then redraws the main table so the new online
        // flags appear.
        if (user.isChanged(0)) {
            updateUserInList(user);
            callQueueEntryListView.refresh();
        }
    }

    @Override
    public void onUserRemoved(User user) {

    }

    @Override
    public void onUsersAdded(Collection<User> users) {

    }

    @Override
    public void removeAllUsers() {

    }

    public void clearLists() {
        callQueueEntries.clear();
        // Re-attaches the filtered view to both tables after the source list is emptied.
        callQueueEntryListView.setItems(filteredCallQueueEntries);
        callQueueEntryAuxiliaryListView.setItems(filteredCallQueueEntries);
    }

    private void updateUserInList(User user) {
        for (CallQueueEntry callQueueEntry : callQueueEntries) {
            // Sets the flag on every entry whose requesting party is this user, not only the
            // first.
            if (callQueueEntry.getReqParty() == user.getId()) {
                callQueueEntry.setUserOnline(user.isOnline());
            }
        }
    }

    private void onTableClicked() {
        CallQueueEntry selectedCallQueueEntry = callQueueEntryListView.getTableView().getSelectionModel().
                getSelectedItem();
        if (selectedCallQueueEntry != null) {
            onCallQueueEntrySelected(selectedCallQueueEntry);
        }
    }

    private void onCallQueueEntrySelected(CallQueueEntry selectedCallQueueEntry) {
        if (selectedCallQueueEntry == null) {
            return;
        }
        callQueueEntryListView.showButtonsForCallQueueEntry(selectedCallQueueEntry);
        // Only unread entries go to the service, so selecting an entry again sends no second
        // mark-as-read.
        if (!selectedCallQueueEntry.isReaded()) {
            callQueueEntryService.markAsRead(selectedCallQueueEntry);
        }
    }

    public FilteredList<CallQueueEntry> getCallQueueFilteredList() {
        return filteredCallQueueEntries;
    }

    public SortedList<CallQueueEntry> getCallQueueSortedList() {
        return sortedCallQueueEntries;
    }

    /**
     * Wraps the given predicate in a new method reference, so each call installs a new instance
     * and forces a re-filter, even if the same predicate is passed.
     */
    public void setPredicate(Predicate<? super CallQueueEntry> predicate) { filteredCallQueueEntries.setPredicate(predicate::test); }

}
