/*
 * Links the call-queue service to a view controller, the global event bus and the channel
 * call-queue manager. enable() starts the service and the manager, builds the view controller, and
 * subscribes to service callbacks and bus events. disable() undoes these steps in roughly reverse
 * order. Service callbacks raise tray notifications and highlight the toggle button. Server
 * requests and queue closing run on new threads, while UI changes go through Platform.runLater.
 */
package norvivex.plugins.call_queue;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.eventbus.Subscribe;

import norvivex.Globals;
import norvivex.dc.bus_events.ChannelsStateRefresh;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueueEntryService;
import norvivex.plugins.call_queue.entry.CallQueueEntryServiceListener;
import norvivex.plugins.call_queue.entry.CallQueueStatusType;
import norvivex.plugins.call_queue.settings.ChannelCallQueueManager;
import norvivex.plugins.call_queue.settings.view.ChannelCallQueueSettingPresenter;
import norvivex.plugins.call_queue.view.CallQueuePluginViewController;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListView;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListViewController;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryGroupCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryUserCell;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.notificationpane.entityes.CallQueueEntity;
import norvivex.plugins.notificationpane.events.OpenCallQueueJournalEvent;
import norvivex.plugins.route_list.list.RouteUserWrapper;
import norvivex.settings.SettingsPresenter;

/**
 * Плагин работы с очередью звонков.
 */
public class CallQueuePlugin extends Plugin implements CallQueueEntryServiceListener {

    /**
     * Индекс горячей клавиши плагина.
     */
    public static final int SHORTCUT = 12;
    /**
     * The logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(CallQueuePlugin.class.getName());
    /**
     * The Resource bundle.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(CallQueuePlugin.class.getName(), Globals.getLocale());
    /**
     * Список виджетов настройки очереди каналов.
     */
    private final List<ChannelCallQueueSettingPresenter> listeners;
    /**
     * The Call queue request service.
     */
    private final CallQueueEntryService callQueueEntryService;
    /**
     * View контроллер плагина.
     */
    private CallQueuePluginViewController viewController;

    /**
     * Constructor.
     */
    public CallQueuePlugin() {
        // A copy-on-write list lets addListener and the clear() in disable run while another
        // thread is iterating, without a ConcurrentModificationException.
        listeners = new CopyOnWriteArrayList<>();
        mWeight = 5000;
        // The service is built once in the constructor and never reassigned, so
        // getCallQueueEntryService returns the same instance across enable/disable cycles.
        callQueueEntryService = new CallQueueEntryService(ConnectionPlugin.getConnectionService());
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("callQueuePluginIcon"), mWeight);
    }

    /**
     * Shortcut of plugin
     */
    @Override
    public Integer getShortcutIndex() {
        return SHORTCUT;
    }

    /**
     * Get bundle
     *
     * @return ResourceBundle
     */
    public static ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Falls back to the key itself when the bundle is null or the lookup throws, for example on a
     * missing key, so callers show the raw key instead of failing.
     */
    public static String getResourceByName(String name) {
        try {
            if (bundle != null) {
                return bundle.getString(name);
            } else {
                return name;
            }
        } catch (Exception e){
            return name;
        }
    }

    /**
     * Соединение с сервером.
     */
    @Override
    public void onConnected() {
        callQueueEntryService.onConnectedPlugin();
    }

    /**
     * Отсоединение с сервером.
     */
    @Override
    public void onDisconnected() {
        callQueueEntryService.onDisconnectedPlugin();
    }

    /**
     * Builds a tray notification for one entry from the requesting user, the source-channel text
     * and the user-info array. The array must have at least two elements, because index 1 is read
     * and may be overwritten.
     */
    public static void beepAsPriority(CallQueueEntry callQueueEntry) {
        User tassUser = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
        String fromChannel = CallQueueEntryGroupCell.callQueueToChannelInfo(callQueueEntry, null, null);
        String[] userInfo = CallQueueEntryUserCell.callQueueToUserInfo(callQueueEntry, null);
        String advUserInfo = RouteUserWrapper.getAdvUserInfo(tassUser);
        if (advUserInfo != null) {
            // When extended info exists for the user, it replaces the second user-info field shown
            // in the notification.
            userInfo[1] = advUserInfo;
        }
        CallQueueEntity callQueueEntity = new CallQueueEntity(userInfo[0],fromChannel,callQueueEntry.getPriority(),userInfo[1]);
        Globals.SERVICE.getTrayNotifications().showNotify(callQueueEntity);
    }

    /**
     * Get node for view graphical or headless.
     */
    @Override
    public Node getView() {
        // viewController is null before enable() and after disable()'s deferred cleanup, so this
        // call then throws NullPointerException.
        return viewController.getView();
    }

    /**
     * Get icon for plugin switch button.
     */
    @Override
    public Image getIcon() {
        return null;
    }

    /**
     * Get name for plugin switch button.
     */
    @Override
    public String getName() {
        // Joins the localized title with the shortcut text for index 12.
        return getResourceByName("title") + shortcutToString(getShortcutIndex());
    }

    /**
     * Get protocol handler for defined protocol by plugin.
     */
    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    /**
     * Get settings view. If null, item - settings is not called.
     */
    @Override
    public SettingsPresenter getSettingsView() {
        // Returns a fresh presenter on each call; nothing here keeps or reuses it.
        return new ChannelCallQueueSettingPresenter(getName());
    }

    /**
     * A method executed immediately after a call to enable a plugin.
     *
     */
    @Override
    public void enable() {
        // The service is initialized and the manager started before the view controller is
        // created, so the controller receives a running service.
        callQueueEntryService.init();
        ChannelCallQueueManager.getInstance().start();
        callQueueEntryService.start();
        // Создание view контроллера плагина.
        viewController = new CallQueuePluginViewController(callQueueEntryService);
        viewController.start();
        // The listener and bus registrations come after the view controller exists, because the
        // unread-count callback dereferences viewController.
        callQueueEntryService.addListener(this);
        Globals.EVENT_BUS.register(this);
        // If the connection already exists, no connect callback will arrive, so the connected
        // handling is replayed here by hand.
        if (ConnectionPlugin.getConnectionService().isConnected()) {
            onConnected();
        }
        // enabled is set last, so refreshDataAction and doFirstToAnswer do nothing until setup has
        // finished.
        enabled = true;
    }

    /**
     * A method executed immediately before the call to disable the plugin.
     *
     */
    @Override
    public void disable() {
        // enabled is cleared first, so refreshDataAction and doFirstToAnswer stop starting new
        // work while teardown runs.
        enabled = false;
        onDisconnected();
        ChannelCallQueueManager.getInstance().stop();
        listeners.clear();
        callQueueEntryService.removeListener(this);
        Globals.EVENT_BUS.unregister(this);
        callQueueEntryService.stop();
        callQueueEntryService.reset();
        // The current controller is captured because the field may change before the deferred FX
        // task runs.
        final CallQueuePluginViewController oldController = viewController;
        Platform.runLater(() -> {
            oldController.stop();
            // The field is cleared only if it still holds the old controller; a controller created
            // by a later enable() is kept.
            if (viewController == oldController) {
                viewController = null;
            }
        });
    }

    /**
     * A call-request notification was clicked: the call queue is shown.
     */
    @Subscribe
    public void onOpenCallQueue(OpenCallQueueJournalEvent event) {
        // Gives focus to this plugin so the queue becomes visible.
        Globals.FOCUS_PROVIDER.setFocused(CallQueuePlugin.class);
    }

    /**
     * Запрос актуально списока очереди звонков у сервера.
     */
    public void refreshDataAction() {
        if (enabled) {
            // The server request runs on its own thread so the caller is not blocked; nothing
            // happens when the plugin is disabled.
            new Thread(callQueueEntryService::requestCallQueueEntries).start();
        }
    }

    /**
     * Пользователь плагина. Должно вернуить null если не поддерживает данную концепцию
     */
    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    /**
     * Создание view представленяемого одним виджетом
     */
    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    /**
     * Событие получения списка запросов на обработку очереди.
     *
     * @param callQueueEntries — список запросов.
     * @param isNewList — новый список или изменение текущего.
     */
    @Override
    public void onCallQueueEntriesReceived(List<CallQueueEntry> callQueueEntries, boolean isNewList) {
        // For incremental updates the flag starts true; for a new list it becomes true only when a
        // matching entry is found. In both cases a notification needs a matching entry.
        boolean beepIsNeed = !isNewList;
        CallQueueEntry callQueueEntry = null;
        // Iterates over a copy, so changes to the passed list during the loop do not affect it.
        for (CallQueueEntry entry : new ArrayList<>(callQueueEntries)) {
            // The last entry that matches the user's channels and is not closed wins. For example,
            // with A (new, matching) and then B (closed, matching), only A is notified.
            if (CallQueueEntryListViewController.checkCallQueueAndUserChannels(entry) && !"closed".equalsIgnoreCase(entry.getStatus())) {
                beepIsNeed = true;
                callQueueEntry = entry;
            }
        }
        if (callQueueEntry != null && beepIsNeed) {
            beepAsPriority(callQueueEntry);
        }
    }

    @Override
    public void onCallQueueEntriesUpdated(List<CallQueueEntry> callQueueEntries, boolean isInProgress) {

    }

    @Override
    public void onCallQueueEntriesRemoved(List<CallQueueEntry> callQueueEntries, boolean remove) {

    }

    /**
     * Runs on a new thread and closes every in_progress entry whose target is the given channel,
     * unless that channel is an emergency channel.
     */
    public void workWithStateCallQueueEntrySelected(Channel currentChannel) {
        new Thread(() -> {
            try {
                List<CallQueueEntry> allUserCallRequests = getCallQueueEntryService().getCallQueueEntries();
                CallQueueEntry callQueueEntryToSendClose;
                for (CallQueueEntry qe : allUserCallRequests) {
                    if ("in_progress".equals(qe.getStatus()) && qe.getTargetChannel() == currentChannel.getId()) {
                        if (!currentChannel.isEmergency()) {

                            callQueueEntryToSendClose = qe;
                            // The status is set to closed locally before the close request is
                            // sent.
                            callQueueEntryToSendClose.setStatus("closed");
                            setCallQueueEntryClose(callQueueEntryToSendClose);
                        }
                    }
                }
            } catch (Exception e) {
                // Only the exception message is logged; the stack trace is dropped.
                logger.error("workWithStateCallQueueEntrySelected error: " + e.getMessage());
            }
        }).start();
    }

    @Override
    public void onUnreadCallQueueEntryCountReceived(long count) {
        // Runs on the FX thread. The class is removed first so that repeated positive counts do
        // not stack duplicate style classes.
        Platform.runLater(() -> {
            pluginToggleButton.getStyleClass().remove("highlighted");
            // The button is highlighted only when the unread count is positive and the sorted list
            // displayed is non-empty.
            if (count > 0 && viewController.getCallQueueEntryListViewController().getCallQueueSortedList().size() > 0) {
                pluginToggleButton.getStyleClass().add("highlighted");
            }
        });
    }

    ////////////////////////////////////////
    // Методы для получения данных
    ////////////////////////////////////////

    /**
     * Get call queue service.
     */
    public CallQueueEntryService getCallQueueEntryService() {
        return callQueueEntryService;
    }

    /**
     * Get current selected entry
     *
     * @return entry
     */
    public CallQueueEntry getCallQueueEntrySelected() {
        // Returns null while no view controller exists.
        if (viewController != null) {
            return viewController.getCallQueueEntrySelected();
        }
        return null;
    }

    /**
     * Дальнейшая обработка - закрытие очереди.
     */
    public void setCallQueueEntryClose(CallQueueEntry callQueueEntry) {
        getCallQueueEntryService().closeCallRequest(callQueueEntry);
    }

    /**
     * Проверка наличия у пользователя новых или обрабатываемых запросов в очереди.
     *
     * @param reqParty идентификатор запрашивающего пользователя
     * @param type     тип запроса
     * @return true, если такой запрос есть в списке
     */
    public boolean checkHasUserOneOreMoreCallQueues(int reqParty, int type) {
        boolean result = false;

        // Each link of the chain is null-checked before the view is cast to
        // CallQueueEntryListView.
        if (viewController != null && viewController.getCallQueueEntryListViewController() != null
                && viewController.getCallQueueEntryListViewController().getView() != null
                && ((CallQueueEntryListView) viewController.getCallQueueEntryListViewController().getView()).getTableView() != null) {

            // Reads the rows currently shown in the table, not the service's list.
            List<CallQueueEntry> callQueueEntries = ((CallQueueEntryListView) viewController.getCallQueueEntryListViewController()
                    .getView()).getTableView().getItems();
            if (callQueueEntries != null) {
                for (CallQueueEntry callQueueEntry : callQueueEntries) {
                    // A match needs the same type, the same requesting party, and status NEW or
                    // IN_PROGRESS compared case-insensitively. The loop keeps running after a
                    // match, but the result stays true.
                    if (callQueueEntry.getType() == type &&
                            (CallQueueStatusType.NEW.toString().equalsIgnoreCase(callQueueEntry.getStatus()) ||
                                    CallQueueStatusType.IN_PROGRESS.toString().equalsIgnoreCase(callQueueEntry.getStatus())) &&
                            callQueueEntry.getReqParty() == reqParty) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public void addListener(ChannelCallQueueSettingPresenter listener) {
        listeners.add(listener);
    }

    public ChannelCallQueueManager getChannelCallQueueManager() {
        // Returns the shared singleton that enable() starts and disable() stops.
        return ChannelCallQueueManager.getInstance();
    }

    public void postChannelsSignal() {
        // Posts a refresh event on the global bus so subscribers update channel state.
        Globals.EVENT_BUS.post(new ChannelsStateRefresh());
    }

    public Pane getViewAsHBox() {
        // Returns null when disabled instead of touching the controller.
        return isEnabled() ? viewController.getViewAsHBox() : null;
    }

    /**
     * По горячей клавише из настроек отвечаем на новый индивидуальный запрос,
     * начиная поиск с конца списка очереди.
     */
    public void doFirstToAnswer() {
        // Scans from the end of the list: for a size of 3, i takes 3, 2, 1 and reads indices 2, 1,
        // 0.
        if (enabled && callQueueEntryService != null) {
            List<CallQueueEntry> list = callQueueEntryService.getCallQueueEntries();
            for (int i = list.size(); i > 0; i--) {
                CallQueueEntry entry = list.get(i - 1);
                // Only type-1 entries with status NEW qualify.
                if (entry.getType() == 1 && CallQueueStatusType.NEW.toString().equalsIgnoreCase(entry.getStatus())) {
                    // The mark-as-read and the request are deferred to the FX thread, and the
                    // return ensures at most one entry is answered per key press.
                    Platform.runLater(() -> {
                        callQueueEntryService.markAsRead(entry);
                        callQueueEntryService.individualCallRequest(entry);
                    });
                    return;
                }
            }
        }
    }
}
