/*
 * A JavaFX pane that shows temporary call channels in two lists, switched by a pair of tab-like
 * toggle buttons: all active calls the user may enter, and the calls that MyCallsOwnership assigns
 * to the current user. assignLists must run before either list appears; it builds one sorted view
 * over the given channels, two filtered views over it, a ListView for each, and a control bar for
 * each. Event bus subscriptions re-run the filters and the sort on the FX thread, and recompute
 * the cross-connection link icons. Each control bar has a select mode in which the user can select
 * all, release, mute or unmute the selected channels, or merge them into a cross-server connection
 * through the DGUC plugin. dispose unregisters the pane from the event bus.
 */
package norvivex.kotlin.utils.custom.cells.treecells

import com.google.common.eventbus.Subscribe
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Predicate
import javafx.application.Platform
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.css.PseudoClass
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.Tooltip
import javafx.scene.input.MouseEvent
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.util.Callback
import kotlin.math.sign
import org.apache.commons.lang.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import norvivex.Globals
import norvivex.dc.MainWindowController
import norvivex.dc.ptt.MyCallsOwnership
import norvivex.kotlin.utils.custom.cells.activecallpttlist.MyCallListCell
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexButton
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexToggleButton
import norvivex.kotlin.utils.custom.skins.SmoothScroller
import norvivex.model.Channel
import norvivex.model.User
import norvivex.plugins.ComparatorUtils
import norvivex.plugins.dguc.DGUCPlugin
import norvivex.plugins.dguc.cross_server.CrossConnectionReject
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto.CSConnectionPointDto
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionService
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkDto
import norvivex.plugins.notificationpane.entityes.FPTTDragAndDropEntity
import norvivex.plugins.permission.PermissionPlugin

class MyCallsListView : AnchorPane() {

    val logger: Logger = LoggerFactory.getLogger(MyCallsListView::class.java.name)
    /**
     * Used only by getUserIdsToAdd to turn the JSON id array into a list.
     */
    private val gson: Gson = GsonBuilder().create()
    /**
     * Sorted view over the list given to assignLists, and null before that. Both filtered lists
     * wrap it, so a re-sort shows up in both ListViews.
     */
    var channelsList: SortedList<Channel>? = null
    /**
     * Backs the active calls ListView. Its predicate is set in assignLists and re-applied by
     * onCallsUpdate.
     */
    var tempChannels: FilteredList<Channel>? = null
    /**
     * Backs the my calls ListView. Its predicate is re-applied by refreshMyCalls.
     */
    var myTempChannels: FilteredList<Channel>? = null
    private var uiTempChannelList: ListView<Channel>? = null
    private var uiMyTempChannelList: ListView<Channel>? = null
    private var uiMyCallControlBox: HBox? = null
    private var uiAllCallControlBox: HBox? = null
    /**
     * Its selected state decides, through bindings made in assignLists, whether the my calls list
     * and its control bar are visible.
     */
    private val myCallsBt: NorvivexToggleButton = NorvivexToggleButton(false,
            true, Globals.mBundle.getString("my_calls"), "").apply {
        HBox.setHgrow(this, Priority.ALWAYS)
        isPickOnBounds = false
    }
    private val activeCallsBt: NorvivexToggleButton = NorvivexToggleButton(false,
            true, Globals.mBundle.getString("active_calls"), "").apply {
        HBox.setHgrow(this, Priority.ALWAYS)
        isPickOnBounds = false
        // This initial selection is overridden by switchToMyCalls in init, so the pane opens on
        // the my calls list.
        isSelected = true
    }
    /**
     * Makes dispose idempotent, so the event bus unregister runs only once; Guava's EventBus
     * throws if an object that is not registered is unregistered.
     */
    private var disposed = false
    /**
     * Set on a ListView while its control bar is in select mode. The select-all handler reads it
     * to decide whether to select anything.
     */
    private val TO_SELECT = PseudoClass.getPseudoClass("to-select")
    /**
     * One field is captured by both control bars, so the next parking press in either bar
     * continues the same mute/unmute alternation.
     */
    private var toMuteCalls = true
    /**
     * Shared by both bars. It says whether the next select-all press selects or clears, and show
     * controls resets it to true.
     */
    private var selectFlag = true

    init {
        activeCallsBt.onAction = EventHandler { event: ActionEvent? -> switchToActiveCall() }
        myCallsBt.onAction = EventHandler { event: ActionEvent? -> switchToMyCalls() }
        // After this, the @Subscribe methods below receive events. The refresh helpers post their
        // list changes through Platform.runLater so that these changes happen on the FX thread.
        Globals.EVENT_BUS.register(this)
        val pseudoTabHeader = HBox(myCallsBt, activeCallsBt)
        pseudoTabHeader.id = "pseudoTabHeader"
        pseudoTabHeader.isPickOnBounds = false
        pseudoTabHeader.alignment = Pos.CENTER_LEFT
        // The header row spans the top edge. Both lists are anchored 32 px lower, beneath it.
        setLeftAnchor(pseudoTabHeader, 0.0)
        setTopAnchor(pseudoTabHeader, 0.0)
        setRightAnchor(pseudoTabHeader, 0.0)


        children.addAll(pseudoTabHeader)
        // Sets the starting state of the two toggles, with exactly one selected and that one not
        // clickable.
        switchToMyCalls()
    }

    /**
     * Can be called again with a new source list; the nodes from an earlier call are removed
     * before the new ones are added. The comparator built here is also passed to
     * checkTempLinkShowIndicator, so the link icon order matches the displayed order.
     */
    fun assignLists(allChannels: ObservableList<Channel>) {
        val comparator: Comparator<Channel> = Comparator { c1: Channel, c2: Channel ->
            // sort by connection name, if same then by create time
            val r1: Int = ComparatorUtils.naturalCompare(c1.crossServerConnectionName, c2.crossServerConnectionName)
            if (r1 != 0) {
                return@Comparator r1
            }
            // Reduces the createTime difference to -1, 0 or 1, so a large difference cannot
            // overflow an Int. For example, createTime 5000 against 2000 gives 3000.0, so the sign
            // is 1 and c1 sorts after c2.
            val r2: Int = (c1.createTime - c2.createTime).toDouble().sign.toInt()
            r2
        }
        channelsList = SortedList(allChannels, comparator)
        val permissionPlugin = Globals.SERVICE.pluginManager
                .getPlugin(PermissionPlugin::class.java)
        // Starts with an accept-all predicate, which the next statement replaces.
        tempChannels = FilteredList(channelsList) { true }
        // Shows a channel only if it is non-null and temporary, and the user can enter it whenever
        // a permission plugin is present. Emergency channels are then always shown. A video or FDX
        // channel is also shown if it has no dynamic_call_config or no user is logged in. Any
        // other channel is shown.
        tempChannels!!.predicate = Predicate { channel: Channel? ->
            if (channel == null || !channel.isTemporary
                    || permissionPlugin != null && !permissionPlugin.canEnter(channel.id))
                return@Predicate false
            if (channel.isEmergency) return@Predicate true
            // video and FDX calls with a dynamic call config are shown only to the users listed in it
            if (channel.hasVideoData() || channel.isFDX || channel.isEmergency) {
                val config = channel.getConfig("dynamic_call_config")
                val currentUser: User? = Globals.SERVICE.userManager.currentUser
                if (config != null && currentUser != null) {
                    val userIdsToAdd = getUserIdsToAdd(config)
                    // A config without userIdsToAdd yields null, so the loop does nothing and the
                    // channel is hidden. With userIdsToAdd [3, 7], a user with id 7 sees the
                    // channel, while a user with id 5 does not.
                    for (id in userIdsToAdd.orEmpty()) {
                        if (id == currentUser.id) // only want to show dynamic calls, if current user exists in "UserIdsToAdd"
                            return@Predicate true
                    }
                    return@Predicate false
                }
            }
            true
        }
        // Sets the link icons once before the list is first displayed. onCallsUpdate recomputes
        // them later.
        checkTempLinkShowIndicator(tempChannels, comparator)
        myTempChannels = FilteredList(channelsList) { true }
        // Uses the same entry checks as the active list, then leaves the ownership decision to
        // MyCallsOwnership for the current user.
        myTempChannels!!.predicate = Predicate { channel: Channel? ->
            if (channel == null || !channel.isTemporary
                    || permissionPlugin != null && !permissionPlugin.canEnter(channel.id))
                return@Predicate false
            MyCallsOwnership.isMyCall(channel, Globals.SERVICE.userManager.currentUser)
        }
        // Removing the previous nodes keeps a repeated assignLists call from stacking duplicate
        // lists and bars in the pane.
        uiTempChannelList?.let { children.remove(it) }
        uiMyTempChannelList?.let { children.remove(it) }
        uiAllCallControlBox?.let { children.remove(it) }
        uiMyCallControlBox?.let { children.remove(it) }
        uiTempChannelList = ListView(tempChannels)
        uiTempChannelList!!.id = "uiTempChannelList"
        uiTempChannelList!!.styleClass.add("pttBox-channel-list")
        uiTempChannelList!!.cellFactory = Callback { MyCallListCell() }
        // The buttons never read the ListView's own selection. They work on each channel's
        // isTempSelected flag.
        uiTempChannelList!!.selectionModel = NoSelectionModel()
        uiTempChannelList!!.styleClass.add("ts-theme")
        val tempScroller = SmoothScroller(uiTempChannelList)
        tempScroller.install()
        tempScroller.enableSmoothWheel()
        uiTempChannelList!!.placeholder = Label(Globals
                .getLocalisedString("placeholder_ptt_list_calls"))
        // Binding managed to visible means a hidden list takes no layout space. Since the toggles
        // keep one selected, only one list shows at a time.
        uiTempChannelList!!.managedProperty()
                .bind(uiTempChannelList!!.visibleProperty())
        uiTempChannelList!!.visibleProperty().bind(
                activeCallsBt.selectedProperty()
        )
        uiTempChannelList!!.onMouseClicked = EventHandler<MouseEvent> { e: MouseEvent ->
            fun invoke() {
                println("uiTempChannelList: $e")
            }
        }
        uiMyTempChannelList = ListView(myTempChannels)
        uiMyTempChannelList!!.id = "uiMyTempChannelList"
        uiMyTempChannelList!!.styleClass.add("pttBox-channel-list")
        uiMyTempChannelList!!.cellFactory = Callback { MyCallListCell() }
        uiMyTempChannelList!!.selectionModel = NoSelectionModel()
        uiMyTempChannelList!!.styleClass.add("ts-theme")
        val myTempScroller = SmoothScroller(uiMyTempChannelList)
        myTempScroller.install()
        myTempScroller.enableSmoothWheel()
        uiMyTempChannelList!!.placeholder = Label(Globals
                .getLocalisedString("placeholder_ptt_list_calls"))
        uiMyTempChannelList!!.managedProperty()
                .bind(uiMyTempChannelList!!.visibleProperty())
        uiMyTempChannelList!!.visibleProperty().bind(
                myCallsBt.selectedProperty()
        )
        setLeftAnchor(uiTempChannelList, 0.0)
        // Leaves 32 px at the top for the header row and control bars, which are anchored at 0.
        setTopAnchor(uiTempChannelList, 32.0)
        setRightAnchor(uiTempChannelList, 0.0)
        setBottomAnchor(uiTempChannelList, 0.0)
        setLeftAnchor(uiMyTempChannelList, 0.0)
        setTopAnchor(uiMyTempChannelList, 32.0)
        setRightAnchor(uiMyTempChannelList, 0.0)
        setBottomAnchor(uiMyTempChannelList, 0.0)
        // Each bar gets its own ListView and filtered list, so its buttons act only on the
        // channels shown in that list.
        val tempCallControls = generateCallsControls(uiTempChannelList!!, tempChannels!!)
        uiAllCallControlBox = HBox(*tempCallControls)
        uiAllCallControlBox!!.id = "uiCallControlBox"
        uiAllCallControlBox!!.isPickOnBounds = false
        uiAllCallControlBox!!.alignment = Pos.CENTER_RIGHT
        uiAllCallControlBox!!.spacing = 4.0
        uiAllCallControlBox!!.managedProperty().bind(uiAllCallControlBox!!.visibleProperty())
        // The bar follows its list's visibility, so only the bar of the visible list can be
        // clicked.
        uiAllCallControlBox!!.visibleProperty().bind(uiTempChannelList!!.visibleProperty())
        setTopAnchor(uiAllCallControlBox, 0.0)
        setRightAnchor(uiAllCallControlBox, 0.0)
        setLeftAnchor(uiAllCallControlBox, 0.0)
        val myTempCallControls = generateCallsControls(uiMyTempChannelList!!, myTempChannels!!)
        uiMyCallControlBox = HBox(*myTempCallControls)
        uiMyCallControlBox!!.id = "uiCallControlBox"
        uiMyCallControlBox!!.isPickOnBounds = false
        uiMyCallControlBox!!.alignment = Pos.CENTER_RIGHT
        uiMyCallControlBox!!.spacing = 4.0
        uiMyCallControlBox!!.managedProperty().bind(uiMyCallControlBox!!.visibleProperty())
        uiMyCallControlBox!!.visibleProperty().bind(uiMyTempChannelList!!.visibleProperty())
        setTopAnchor(uiMyCallControlBox, 0.0)
        setRightAnchor(uiMyCallControlBox, 0.0)
        setLeftAnchor(uiMyCallControlBox, 0.0)
        children.addAll(uiTempChannelList!!
                , uiMyTempChannelList!!
                , uiAllCallControlBox!!
                , uiMyCallControlBox!!
        )
    }

    /**
     * Parses the config as a JSON object and returns its userIdsToAdd array as a list of ints, or
     * null when the key is absent. Gson throws if the text is not valid JSON or is not an object.
     */
    private fun getUserIdsToAdd(config: String): List<Int>? {
        val parse = JsonParser().parse(config)
        val dynamicCallConfig = parse.asJsonObject
        if (dynamicCallConfig.has("userIdsToAdd")) {
            val userIdsToAdd: JsonArray = dynamicCallConfig.getAsJsonArray("userIdsToAdd")
            // The TypeToken keeps the generic list type so that Gson can build a typed list.
            val userIdsToAddDataType = object : TypeToken<List<Int>>() {}.type
            // might return null
            return gson.fromJson(userIdsToAdd, userIdsToAddDataType)
        }
        return null
    }

    /**
     * Re-applies the my calls filter, because ownership may depend on the workstation.
     */
    @Subscribe
    fun onWorkstationIdUpdate(event: WorkStationIdUpdateEvent?) {
        if (event == null) return
        refreshMyCalls()
    }

    @Subscribe
    fun onMyCallsRefresh(event: MyCallsRefreshEvent?) {
        if (event == null) return
        refreshMyCalls()
    }

    /**
     * Setting the predicate to null and back makes the FilteredList re-test every channel against
     * its current state. Doing the same with the comparator makes the SortedList re-sort. Both
     * happen inside runLater, and the method returns early if assignLists has not run yet.
     */
    private fun refreshMyCalls() {
        if (myTempChannels == null) return
        Platform.runLater(Runnable {
            val predicate = myTempChannels!!.predicate
            myTempChannels!!.predicate = null
            myTempChannels!!.predicate = predicate
            val c = channelsList?.comparator
            channelsList?.comparator = null
            channelsList?.comparator = c
        })
    }

    /**
     * Unlike the other handlers, this one does not check for a null event. The refresh is
     * deferred, but the fired ActionEvent reaches myCallsBt's onAction right away and switches the
     * view to my calls.
     */
    @Subscribe
    fun onMyCallsUpdate(event: MyCallsUpdateEvent?) {
        refreshMyCalls()
        myCallsBt.fireEvent(ActionEvent())
    }

    /**
     * Recomputes the link icons first, then re-filters the active list and re-sorts the shared
     * sorted list, all on the FX thread. When tempChannels is set, channelsList is set too.
     */
    @Subscribe
    fun onCallsUpdate(event: CallsUpdateEvent?) {
        if (event == null || tempChannels == null) return
        Platform.runLater(Runnable {
            checkTempLinkShowIndicator(tempChannels, channelsList?.comparator)
            val predicate = tempChannels!!.predicate
            tempChannels!!.predicate = null // trick to refresh
            tempChannels!!.predicate = predicate
            val c = channelsList!!.comparator
            channelsList!!.comparator = null
            channelsList!!.comparator = c
        })
    }

    /**
     * Walks the channels in comparator order and gives the link icon only to the second and later
     * channels of each cross-server connection name. Channels with an empty name never get it. For
     * example, sorted A(t1), A(t2), B(t3), unnamed gives false, true, false, false.
     */
    fun checkTempLinkShowIndicator(tempChannels: FilteredList<Channel>?, comparator: Comparator<in Channel>?) {
        val crUnits: MutableSet<String?> = HashSet()
        var needUpdate = false
        // The copy is needed because a FilteredList cannot be sorted in place. Sorting the copy
        // also leaves the displayed order untouched.
        val list: MutableList<Channel> = ArrayList(tempChannels!!)
        // CAREFUL: sort temp channels by crossconnection unit name + time created
        if (comparator != null)
            Collections.sort(list, comparator)
        for (ch: Channel in list) {
            val crch: String? = ch.crossServerConnectionName
            if (StringUtils.isEmpty(crch)) {
                ch.isTempLinkIconShow = false
                continue
            }
            if (crUnits.contains(crch)) {
                if (!ch.isTempLinkIconShow()) needUpdate = true
                ch.isTempLinkIconShow = true
            } else if (!crUnits.contains(crch)) {
                if (ch.isTempLinkIconShow()) needUpdate = true
                crUnits.add(crch)
                ch.isTempLinkIconShow = false
            }
        }
    }

    /**
     * Keeps exactly one toggle selected. The selected toggle is made mouse transparent, so
     * clicking it again cannot deselect it and leave no list visible.
     */
    fun switchToActiveCall() {
        activeCallsBt.isSelected = true
        activeCallsBt.isMouseTransparent = true
        myCallsBt.isSelected = false
        myCallsBt.isMouseTransparent = false
    }

    fun switchToMyCalls() {
        myCallsBt.isSelected = true
        myCallsBt.isMouseTransparent = true
        activeCallsBt.isSelected = false
        activeCallsBt.isMouseTransparent = false
    }

    /**
     * Only unregisters from the bus. The lists and bindings stay in place.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        Globals.EVENT_BUS.unregister(this)
    }

    /**
     * Builds the six buttons of one control bar, in the order in which they appear in the HBox.
     * Every button acts on targetListView.items, using each channel's isTempSelected flag. Select
     * all, drop, merge and parking stay hidden until show controls is pressed.
     */
    private fun generateCallsControls(targetListView: ListView<Channel>,
                                      targetList: FilteredList<Channel>): Array<Node> {
        val uiSelectAllCall = NorvivexButton("", Globals.SVG_BUNDLE.getString("select_all_buttons"))
        uiSelectAllCall.tooltip = Tooltip(Globals.getLocalisedString("select_all"))
        uiSelectAllCall.styleClass.addAll("user-action-button", "select-all-calls")
        // A value of -1 is JavaFX's USE_COMPUTED_SIZE, so the button sizes to its icon.
        uiSelectAllCall.prefWidth = -1.0
        uiSelectAllCall.managedProperty().bind(uiSelectAllCall.visibleProperty())
        uiSelectAllCall.isVisible = false
        uiSelectAllCall.isDisable = true
        val uiDropCalls = NorvivexButton("", Globals.SVG_BUNDLE.getString("icon_reject_call"))
        uiDropCalls.tooltip = Tooltip(Globals.getLocalisedString("calls_close_sel"))
        uiDropCalls.styleClass.addAll("user-action-button", "drop-calls")
        uiDropCalls.prefWidth = -1.0
        uiDropCalls.isDisable = true
        uiDropCalls.managedProperty().bind(uiDropCalls.visibleProperty())
        uiDropCalls.isVisible = false
        // Asks the main window controller to release every channel marked isTempSelected in this
        // list.
        uiDropCalls.onAction = EventHandler<ActionEvent> {
            for (channel: Channel in targetListView.items) {
                if (channel.isTempSelected)
                    MainWindowController.getInstance().releaseChannel(channel)
            }
        }
        val uiMergeCalls = NorvivexButton("", Globals.SVG_BUNDLE.getString("merge_channels_buttons"))
        uiMergeCalls.tooltip = Tooltip(Globals.getLocalisedString("calls_merge"))
        uiMergeCalls.styleClass.addAll("user-action-button", "merge-calls")
        uiMergeCalls.prefWidth = -1.0
        // Unlike drop, parking and select all, this button starts enabled, and the list listener
        // below never changes it.
        uiMergeCalls.isDisable = false
        uiMergeCalls.managedProperty().bind(uiMergeCalls.visibleProperty())
        uiMergeCalls.isVisible = false
        // Runs only with the DGUC plugin enabled. Every selected channel joins the merge, but all
        // the selected channels that have a cross-server connection name must share one name;
        // otherwise an error is shown and nothing is sent. For example, X on connection North plus
        // an unnamed Y gives csNameExists North. If the server lists North, North is updated with
        // points for X and Y; otherwise a new connection is added.
        uiMergeCalls.onAction = EventHandler<ActionEvent> {
            val dgucPlugin = Globals.SERVICE.pluginManager.getPlugin(DGUCPlugin::class.java)
            if (dgucPlugin != null && dgucPlugin.isEnabled) {
                val channels: MutableList<Channel> = ArrayList()
                var csNameExists: String? = null
                for (channel: Channel in targetListView.items) {
                    if (channel.isTempSelected) {
                        channels.add(channel)
                        if (StringUtils.isEmpty(channel.crossServerConnectionName)) continue
                        if (csNameExists == null) csNameExists = channel.crossServerConnectionName else if (csNameExists != channel.crossServerConnectionName) {
                            Globals.NOTIFICATION_MANAGER.error(DGUCPlugin.getResourceByName("cross_merge_disconnect_first"))
                            return@EventHandler
                        }
                    }
                }
                val item = CSConnectionDto()
                item.priority = 0
                val csPoints: MutableList<CSConnectionPointDto> = ArrayList()
                // The generated name is used for a new connection. It also appears in the
                // notification and the logs when an existing connection is updated.
                val name = String.format("united call %s", System.nanoTime())
                CSConnectionService.canCreateCrossConnection(Consumer { trunk: CSTrunkDto? ->
                    dgucPlugin.crossChannelConnectionService
                            .csGetAll(BiConsumer { id: Int?, list: List<CSConnectionDto>? ->
                                val existsCSDtoOpt = list!!.stream()
                                        .filter { dto: CSConnectionDto? -> dto?.name.equals(csNameExists, ignoreCase = false) }
                                        .findFirst()
                                // When a connection is found, copying its id makes csUpdate change
                                // that server entry instead of creating one.
                                val csItemDto = CSConnectionDto()
                                existsCSDtoOpt.ifPresentOrElse({ existing: CSConnectionDto ->
                                    csItemDto.name = existing.name
                                    csItemDto.id = existing.id
                                }, Runnable { csItemDto.name = name })
                                csItemDto.priority = 0
                                // Adds one connection point per selected channel, all on the trunk
                                // that canCreateCrossConnection provided.
                                for (channel: Channel in channels) {
                                    val csConnectionPointDto = CSConnectionPointDto()
                                    csConnectionPointDto.setTrunkId(trunk!!.id)
                                    csConnectionPointDto.setChannelId(channel.id)
                                    csPoints.add(csConnectionPointDto)
                                }
                                csItemDto.points = csPoints
                                if (dgucPlugin.crossChannelConnectionService != null) {
                                    // A missing match means add; an existing match means update.
                                    // Both paths notify the user and refresh the plugin's
                                    // connection list when they succeed.
                                    if (existsCSDtoOpt.isEmpty) {
                                        dgucPlugin.crossChannelConnectionService
                                                .csAdd(csItemDto, { _ ->
                                                    val entity = FPTTDragAndDropEntity(name, "", null)
                                                    Globals.SERVICE.trayNotifications.showNotify(entity)
                                                    dgucPlugin.updateCrossConnectionList()
                                                    logger.warn("Successful create cross connection $name")
                                                }, Consumer { answer: String? ->
                                            logger.error(("(1) Error create cross connection "
                                                    + name + " server answer:" + answer))
                                            Globals.NOTIFICATION_MANAGER.error(DGUCPlugin.getResourceByName("cross_merge_failed"), answer)
                                        })
                                    } else {
                                        dgucPlugin.crossChannelConnectionService
                                                .csUpdate(csItemDto, { _ ->
                                                    val entity = FPTTDragAndDropEntity(name, "", null)
                                                    Globals.SERVICE.trayNotifications.showNotify(entity)
                                                    dgucPlugin.updateCrossConnectionList()
                                                    logger.warn("Successful update cross connection $name")
                                                }, Consumer { answer: String? ->
                                            logger.error(("(1) Error update cross connection "
                                                    + name + " server answer:" + answer))
                                            Globals.NOTIFICATION_MANAGER.error(DGUCPlugin.getResourceByName("cross_merge_failed"), answer)
                                        })
                                    }
                                }
                            }, Consumer { answer: String? ->
                                logger.error("Error get connections list, server answer:$answer")
                                Globals.NOTIFICATION_MANAGER.error(DGUCPlugin.getResourceByName("cross_merge_failed"), answer)
                            })
                }, Consumer<CrossConnectionReject> { reject: CrossConnectionReject ->
                    logger.error(("(2) Error create cross connection "
                            + name + " rejected:" + reject.logText()))
                    Globals.NOTIFICATION_MANAGER.error(reject.userMessage(), reject.detail())
                })
            }
        }
        val uiParkingCalls = NorvivexButton("", Globals.SVG_BUNDLE.getString("parking_channels_buttons"))
        uiParkingCalls.tooltip = Tooltip(Globals.getLocalisedString("calls_parking"))
        uiParkingCalls.styleClass.addAll("user-action-button", "parking-calls")
        uiParkingCalls.prefWidth = -1.0
        uiParkingCalls.managedProperty().bind(uiParkingCalls.visibleProperty())
        uiParkingCalls.isVisible = false
        uiParkingCalls.isDisable = true
        // Mutes every selected channel, or unmutes them on the next press. The mode flips after
        // each press, even when no channel is selected.
        uiParkingCalls.onAction = EventHandler<ActionEvent> {
            for (channel: Channel in targetListView.items) {
                if (channel.isTempSelected)
                    channel.setMuted(toMuteCalls, false)
            }
            toMuteCalls = !toMuteCalls
        }
        val uiShowControls = NorvivexButton("", Globals.SVG_BUNDLE.getString("show_controls"))
        uiShowControls.tooltip = Tooltip(Globals.getLocalisedString("show_ctrl"))
        uiShowControls.styleClass.addAll("user-action-button", "show-controls")
        uiShowControls.prefWidth = -1.0
        uiShowControls.managedProperty().bind(uiShowControls.visibleProperty())
        val uiHideControls = NorvivexButton("", Globals.SVG_BUNDLE.getString("hide_controls"))
        uiHideControls.tooltip = Tooltip(Globals.getLocalisedString("calls_hide_ctrl"))
        uiHideControls.styleClass.addAll("user-action-button", "hide-controls")
        uiHideControls.prefWidth = -1.0
        uiHideControls.managedProperty().bind(uiHideControls.visibleProperty())
        uiHideControls.isVisible = false
        // Enters select mode. It clears every selection so that each session starts empty, marks
        // the list with TO_SELECT, and resets selectFlag so that the first select-all press
        // selects.
        uiShowControls.onAction = EventHandler<ActionEvent> {
            uiShowControls.isVisible = false
            uiHideControls.isVisible = true
            uiParkingCalls.isVisible = true
            uiMergeCalls.isVisible = true
            uiDropCalls.isVisible = true
            uiSelectAllCall.isVisible = true
            for (channel: Channel in targetListView.items) {
                channel.isTempSelected = false
            }
            targetListView.pseudoClassStateChanged(TO_SELECT, true)
            selectFlag = true
        }
        // Leaves select mode. It clears the selections and removes TO_SELECT, which stops select
        // all from selecting.
        uiHideControls.onAction = EventHandler<ActionEvent> {
            uiHideControls.isVisible = false
            uiShowControls.isVisible = true
            uiParkingCalls.isVisible = false
            uiMergeCalls.isVisible = false
            uiDropCalls.isVisible = false
            uiSelectAllCall.isVisible = false
            for (channel: Channel in targetListView.items) {
                channel.isTempSelected = false
            }
            targetListView.pseudoClassStateChanged(TO_SELECT, false)
        }
        // First clears every selection. Then, only in select mode, it sets every channel to
        // selectFlag and flips the flag, so the first press selects all and the second leaves all
        // cleared.
        uiSelectAllCall.onAction = EventHandler<ActionEvent> {
            if (targetListView.items.isEmpty()) return@EventHandler
            for (channel: Channel in targetListView.items) {
                channel.isTempSelected = false
            }
            val isToSelect = targetListView.pseudoClassStates.contains(TO_SELECT)
            if (isToSelect) {
                for (channel: Channel in targetListView.items) {
                    channel.isTempSelected = selectFlag
                }
                selectFlag = !selectFlag
            }
        }
        // Enables drop, parking and select all only while the filtered list has channels. The
        // listener fires only on changes, so these buttons stay disabled until the list first
        // changes, even if it starts non-empty.
        targetList.addListener(ListChangeListener {
            if (targetList.isEmpty()) {
                uiDropCalls.isDisable = true
                uiParkingCalls.isDisable = true
                uiSelectAllCall.isDisable = true
            } else {
                uiDropCalls.isDisable = false
                uiParkingCalls.isDisable = false
                uiSelectAllCall.isDisable = false
            }
        })
        return arrayOf(
                uiSelectAllCall,
                uiDropCalls,
                uiMergeCalls,
                uiParkingCalls,
                uiShowControls,
                uiHideControls
        )
    }
}
