/*
 * Plugin entry for dynamic group calls and cross-server trunks and connections. The constructor
 * sets the weight and toggle button and creates the local hole service, which lasts for the
 * plugin's whole life. enable starts the dynamic call service, builds and starts the trunk
 * controller and then the connection controller, and finally creates the view. disable stops and
 * drops these again, leaving the fields null. Most public methods delegate to DynamicCallService.
 * The cross-server getters return null while disabled, but openTabMultiOrCrossChannels and
 * getSelectedChannels use the view directly and so need the plugin enabled.
 */
package norvivex.plugins.dguc;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.Channel;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.dguc.cross_server.CSConnectionsController;
import norvivex.plugins.dguc.cross_server.CSLocalHoleService;
import norvivex.plugins.dguc.cross_server.CSTrunksController;
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto;
import norvivex.plugins.dguc.cross_server.service_connection.ICrossChannelConnectionService;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkDto;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkService;
import norvivex.settings.SettingsPresenter;

public class DGUCPlugin extends Plugin {

    /**
     * Returned as the shortcut index and appended to the plugin name through shortcutToString.
     */
    public static final int SHORTCUT = 3;

    /**
     * The base name resolves to "norvivex.plugins.dguc.dguc". The bundle is loaded once per class,
     * for the locale current at class load.
     */
    private static final String RESOURCE_BASE_NAME = DGUCPlugin.class.getPackage().getName().concat(".dguc");
    private static final ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    private final DynamicCallService dynamicCallService = new DynamicCallService();
    private DGUCPluginView view;

    private final CSLocalHoleService localHoleService;
    private CSConnectionsController crossServerConnectionController;
    private CSTrunksController crossServerTrunkController;


    public DGUCPlugin() {
        this.mWeight = 300;
        // mWeight is assigned first because the toggle button takes it. getName reads the static
        // bundle, so the button's text is fixed at construction.
        this.pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("dynamicGroupPluginIcon"), mWeight);

        // Created here rather than in enable, so it survives disable and enable cycles, and
        // rebuildLocalCSHoleMap works even while the plugin is disabled.
        localHoleService = new CSLocalHoleService();
    }

    /**
     * Falls back to the key itself when the bundle lacks it: ResourceBundle.getString throws
     * MissingResourceException, which is caught here. For example, a missing "title" entry yields
     * "title".
     */
    public static String getResourceByName(String name) {
        try {
            return bundle != null ? bundle.getString(name) : name;
        }
        catch (Exception exception) {
            return name;
        }
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Integer getShortcutIndex() {
        return SHORTCUT;
    }

    @Override
    public Image getIcon() {
        // This plugin supplies no icon, protocol handler or settings view, so these overrides
        // return null.
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title") + shortcutToString(getShortcutIndex());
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
        // init runs before start, and disable undoes them in the opposite order with stop followed
        // by reset.
        dynamicCallService.init();
        dynamicCallService.start();

        // The trunk controller must exist first, since the connection controller is constructed
        // with the trunk controller's service.
        crossServerTrunkController = new CSTrunksController(localHoleService);
        crossServerConnectionController = new CSConnectionsController(localHoleService,
                crossServerTrunkController.getCrossServerTrunkService());

        crossServerTrunkController.start();
        crossServerConnectionController.start();

        // The view is created only after both controllers are started and receives the connection
        // controller. registerObservers is paired with unregisterObservers in disable.
        view = new DGUCPluginView(crossServerConnectionController);
        view.registerObservers();

        enabled = true;
    }

    @Override
    public void disable() {
        // Assumes enable ran, because the view is dereferenced unchecked. Observers are detached
        // before the connection controller stops.
        view.unregisterObservers();
        crossServerConnectionController.stop();
        crossServerConnectionController = null;
        view = null;
        enabled = false;

        crossServerTrunkController = null;
        dynamicCallService.stop();
        dynamicCallService.reset();
    }

    public CSConnectionsController getCrossServerConnectionController() {
        return crossServerConnectionController;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    public void createDynamicCall(DynamicCall dc, boolean startPtt) {
        // The forms without configs pass null in the configs slot; the form without a template
        // name calls the service's three-argument overload.
        dynamicCallService.createDynamicCall(dc, startPtt, null);
    }

    public void createDynamicCall(DynamicCall dc, boolean startPtt, String templateName) {
        dynamicCallService.createDynamicCall(dc, startPtt, templateName, null);
    }

    public void createDynamicCallWithConfigs(DynamicCall dc, boolean startPtt, Map<String, String> configs) {
        dynamicCallService.createDynamicCall(dc, startPtt, configs);
    }

    public void createDynamicCallWithConfigs(DynamicCall dc, boolean startPtt, String templateName, Map<String, String> configs) {
        dynamicCallService.createDynamicCall(dc, startPtt, templateName, configs);
    }

    public DynamicCall getDynamicCall(Channel channel) {
        return dynamicCallService.getDynamicCall(channel);
    }

    public DynamicCall getDynamicCall(String dynamicCallId) {
        return dynamicCallService.getDynamicCall(dynamicCallId);
    }

    public DynamicCall getDynamicCallByChannelName(String channelName) {
        return dynamicCallService.getDynamicCallByChannelName(channelName);
    }

    public void removeDynamicCall(String dynamicId, Integer returnChannel) {
        dynamicCallService.removeDynamicCall(dynamicId, returnChannel);
    }

    public boolean isOpenDynamicCallChannel(int channelId) {
        return dynamicCallService.isOpenDynamicCallChannel(channelId);
    }

    /** Next open dynamic-call channel id, skipping {@code exceptId}. */
    public int nextOpenDynamicCallChannelId(int exceptId) {
        return dynamicCallService.nextOpenDynamicCallChannelId(exceptId);
    }

    /**
     * Destination channel when a dynamic call is released:
     * <ul>
     *   <li>{@code normalIsOpenDynamicCall == true} → always {@code normalDestinationId}.</li>
     *   <li>Otherwise → {@code nextOpenDynamicCallId} if it is not negative; else fall back to
     *       {@code normalDestinationId}.</li>
     * </ul>
     */
    public static int dynamicCallReleaseDestination(int normalDestinationId,
                                                    boolean normalIsOpenDynamicCall,
                                                    int nextOpenDynamicCallId) {
        // Worked values: (5, true, 7) gives 5; (5, false, 7) gives 7; (5, false, -1) gives 5; (5,
        // false, 0) gives 0, since zero counts as a usable id.
        if (normalIsOpenDynamicCall) return normalDestinationId;
        return nextOpenDynamicCallId >= 0 ? nextOpenDynamicCallId : normalDestinationId;
    }

    public void removeCallIdToStartPtt(String dynamicCallId) {
        dynamicCallService.removeCallIdToStartPtt(dynamicCallId);
    }

    public Channel getChannel(DynamicCall dc) {
        return dynamicCallService.getChannel(dc);
    }

    public long getTimeToEnd(DynamicCall dc) {
        return dynamicCallService.getTimeToEnd(dc);
    }

    public void reorder() {
        // A no-op while the plugin is disabled or the view has not been built.
        if (isEnabled() && view != null) {
            view.reorder();
        }
    }

    public ObservableList<CSTrunkDto> getServerConnectionTrunks() {
        // These four getters return null whenever the plugin is disabled, so callers must check
        // for null.
        return crossServerTrunkController != null
                ? crossServerTrunkController.getServerConnectionTrunks()
                : null;
    }

    public CSTrunkService getCrossServerTrunkService () {
        return crossServerTrunkController != null
                ? crossServerTrunkController.getCrossServerTrunkService()
                : null;
    }

    public ObservableList<CSConnectionDto> getCrossServerConnections() {
        return crossServerConnectionController != null
                ? crossServerConnectionController.getCrossServerConnections()
                : null;
    }

    public ICrossChannelConnectionService getCrossChannelConnectionService() {
        return crossServerConnectionController != null
                ? crossServerConnectionController.getCrossServerConnectionService()
                : null;
    }

    /**
     * Needs the plugin to be enabled; with no view this throws a NullPointerException.
     */
    public void openTabMultiOrCrossChannels(Integer multiChannelId) {
        view.openTabMultiOrCrossChannels(multiChannelId);
    }

    public void rebuildLocalCSHoleMap() {
        localHoleService.rebuildLocalHoleMap();
    }

    public void updateCrossConnectionList() {
        if (crossServerConnectionController != null) {
            // Refresh is triggered with no event argument and is skipped while the plugin is
            // disabled.
            crossServerConnectionController.actionRefresh(null);
        }
    }

    public Collection<Channel> getSelectedChannels() {
        // Unwraps each selected tree item to its Channel. Stream.toList returns an unmodifiable
        // list. Like openTabMultiOrCrossChannels, this needs the view to exist.
        return view.getSelectedChannels()
                .stream()
                .map(TreeItem::getValue)
                .toList();
    }

    public int getActiveTab() {
        // Reports tab 0 when the plugin is disabled and there is no view.
        return view != null ? view.getActiveTab() : 0;
    }

    @Override
    public void onConnected() {
        // Connection changes are ignored while disabled because the view is null then.
        if (view != null) {
            view.reInitWhenConnected();
        }
    }

    @Override
    public void onDisconnected() {
        if (view != null) {
            view.onDisconnected();
        }
    }
}
