/*
 * Builds the side bar from its FXML and wires it to a SideBarFragment. The fragment pushes
 * channels, users, zones, favourites and placeholders in through the public methods. Actions in
 * the tree, sort menu, zone box and context menus go back to the fragment or the channel plugin.
 * Every public update copies its input on the calling thread and applies it through fx, so the
 * view is only touched on the JavaFX thread. The channel tree and the calls panel show the same
 * channels: refills reach both through addChannels, and single changes reach the panel through
 * putCall. dispose detaches the zone listener and the search binding, which otherwise tie the
 * controller to the fragment and the search field.
 */
package norvivex.kotlin.ui.main.childs.sidebar.controller

import javafx.application.Platform
import javafx.beans.property.ReadOnlyDoubleProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.Menu
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.RadioMenuItem
import javafx.scene.control.TextField
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.StringConverter
import norvivex.Globals
import norvivex.dc.SortingMethod
import norvivex.dc.ptt.PttComponent
import norvivex.kotlin.ui.main.childs.sidebar.fragment.SideBarFragment
import norvivex.kotlin.utils.custom.cells.treecells.CallsUpdateEvent
import norvivex.kotlin.utils.custom.cells.treecells.ChannelUserListView
import norvivex.kotlin.utils.custom.cells.treecells.MyCallsListView
import norvivex.kotlin.utils.custom.cells.treecells.UserRowView
import norvivex.kotlin.utils.custom.controls.resizevbox.ResizableVBox
import norvivex.model.Channel
import norvivex.model.User
import norvivex.model.Zone
import norvivex.plugins.channel.ChannelSoundSettingDialog

/**
 * The view of the side bar (loaded from the FXML at fxmlPath): the channel tree with the users in
 * each channel, a sort menu, the zone choice, a search field, and below a resizable list of the
 * users. Every method may be called from any thread; the view is changed on the JavaFX thread.
 */
class SideBarController(private val fragment: SideBarFragment, fxmlPath: String) {

    /**
     * Injected by the FXMLLoader during init; reading any of these fields before the load throws
     * UninitializedPropertyAccessException.
     */
    @FXML
    private lateinit var root: VBox
    @FXML
    private lateinit var bookIndicator: Label
    @FXML
    private lateinit var sortButton: MenuButton
    @FXML
    private lateinit var zoneBox: ComboBox<Zone>
    @FXML
    private lateinit var searchField: TextField
    @FXML
    private lateinit var channelPane: StackPane
    @FXML
    private lateinit var vbIndividualCall: VBox

    /**
     * The channel tree. The init block gives it its order, click handling, context menus and
     * search text.
     */
    private val tree = ChannelUserListView()
    /**
     * users is the backing list and sortedUsers a sorted view of it, which userList displays.
     * Edits go to users, and the SortedList reapplies the order.
     */
    private val users = FXCollections.observableArrayList<User>()
    private val sortedUsers = SortedList(users)
    private val userList = ListView(sortedUsers)
    /**
     * Holds the users title and list, and its height can be dragged.
     */
    private val usersBox = ResizableVBox()
    /** Every channel the side bar shows; the calls panel filters its calls from it. */
    private val allChannels: javafx.collections.ObservableList<Channel> = javafx.collections.FXCollections.observableArrayList()
    /**
     * Shares allChannels with the tree side, so the calls lists filter from the same channels.
     */
    val callsPanel = MyCallsListView()
    /**
     * Ids of the favourite channels, kept here so a context menu can tell add from remove. It is
     * only ever replaced as a whole.
     */
    private var favourites: List<Int> = emptyList()
    /**
     * Pseudo-zone with id -1 that heads the zone box; choosing it passes -1 to setActiveZone.
     */
    private val allZones = Zone(-1, Globals.mBundle.getString("side_bar_all_zones"), emptyList())
    /**
     * Kept in a field so dispose can remove this same instance from fragment.zones.
     */
    private val zonesListener = ListChangeListener<Zone> { fillZones() }

    /** True from the start of a refill until its channels are in the tree. */
    @Volatile
    var isLoadingChannels = true
        private set

    /**
     * Exposes the live width of the side bar's root so others can bind to it.
     */
    val sideWidthProperty: ReadOnlyDoubleProperty
        get() = root.widthProperty()

    init {
        FXMLLoader(javaClass.getResource(fxmlPath), Globals.mBundle).apply {
            setController(this@SideBarController)
            load<Node>()
        }
        // The !! makes construction fail at once if the stylesheet is not on the classpath.
        root.stylesheets.add(Globals::class.java.getResource("/css/components/side_bar.css")!!.toExternalForm())
        // Binding managed to visible makes a hidden indicator take no space in the layout.
        bookIndicator.managedProperty().bind(bookIndicator.visibleProperty())

        // These comparators call channelOrder and userOrder on every compare. The tree therefore
        // always follows the current sorting method without being given a new comparator.
        tree.channelComparator = Comparator { a, b -> channelOrder().compare(a, b) }
        tree.userComparator = Comparator { a, b -> userOrder().compare(a, b) }
        tree.onChannelClick = { fragment.onChannelTreeClick(it) }
        tree.contextMenuFactory = { channelMenu(it) }
        // Every keystroke reaches tree.findStr, which the channel rows read to mark matching
        // names; dispose unbinds it.
        tree.findStr.bind(searchField.textProperty())
        channelPane.children.add(tree)

        // Unlike the tree, the SortedList holds a fixed comparator, so the sort menu sets it again
        // whenever the user sorting method changes.
        sortedUsers.comparator = userOrder()
        userList.styleClass.add("side-bar-users")
        // Each cell keeps one UserRowView and reassigns it when the cell is reused. Empty cells
        // drop the graphic, so a recycled cell never shows a stale user.
        userList.setCellFactory {
            object : ListCell<User>() {
                private val row = UserRowView()
                override fun updateItem(user: User?, empty: Boolean) {
                    super.updateItem(user, empty)
                    graphic = if (empty || user == null) null else row.also { it.assign(user, 0) }
                }
            }
        }
        VBox.setVgrow(userList, Priority.ALWAYS)
        usersBox.styleClass.add("side-bar-users-box")
        usersBox.prefHeight = 250.0
        usersBox.children.addAll(Label(Globals.mBundle.getString("side_bar_users")).apply { styleClass.add("side-bar-title") }, userList)
        // A lambda is passed so root.height is read when it is asked for rather than fixed at
        // construction, when the root has not been laid out yet.
        usersBox.setMaxHeightConsumer { root.height }
        usersBox.setTargetPropertyHeight(root.heightProperty())
        // The index of vbIndividualCall is read again for the calls panel, so the final order is
        // users box, calls panel, individual call box.
        root.children.add(root.children.indexOf(vbIndividualCall), usersBox)
        // The calls panel (My calls / Active calls) sits between the user list and the individual call box.
        callsPanel.assignLists(allChannels)
        callsPanel.id = "callsPanel"
        callsPanel.prefHeight = 200.0
        callsPanel.minHeight = 100.0
        root.children.add(root.children.indexOf(vbIndividualCall), callsPanel)

        // Zones are shown by name and a null value as empty text; text is never turned back into a
        // zone.
        zoneBox.converter = object : StringConverter<Zone>() {
            override fun toString(zone: Zone?): String = zone?.name ?: ""
            override fun fromString(text: String?): Zone? = null
        }
        // The zone box shows only while the fragment enables zones, and when hidden it is
        // unmanaged, so it leaves no gap.
        zoneBox.visibleProperty().bind(fragment.enabledZoneProperty)
        zoneBox.managedProperty().bind(zoneBox.visibleProperty())
        // A JavaFX ComboBox fires its action whenever its value changes, including from fillZones.
        // A refill therefore also passes the selected zone's id to setActiveZone.
        zoneBox.setOnAction { zoneBox.value?.let { fragment.channelPlugin.setActiveZone(it.id) } }
        // Listening starts before the first fill, so zones that arrived before construction are
        // shown and later ones are not missed.
        fragment.zones.addListener(zonesListener)
        fillZones()
    }

    fun getViewNode(): Node = root

    /**
     * Built anew on each call from the static sortingChannelMethod, so it reflects the latest
     * choice. The two lambdas supply the id and the name the method may sort by.
     */
    private fun channelOrder(): Comparator<Channel> =
        SideBarFragment.sortingChannelMethod.comparator<Channel>({ it.id }, { it.name })

    /**
     * Users sort by their alias when it is non-blank, otherwise by their name. For example, a user
     * "Bob" with alias "Zed" sorts under Zed, while a blank alias " " falls back to Bob.
     */
    private fun userOrder(): Comparator<User> =
        SideBarFragment.sortingUserMethod.comparator<User>({ it.id }, { it.nameAlias?.takeIf { a -> a.isNotBlank() } ?: it.name })

    /** Fills the sort menu: one choice for the channels, one for the users. */
    fun fillSortMethod() = fx {
        // The submenus are rebuilt from scratch on each call, and setAll replaces the earlier
        // ones, so calling this twice does not duplicate entries.
        val channelMenu = Menu(Globals.mBundle.getString("side_bar_sort_channels"))
        val userMenu = Menu(Globals.mBundle.getString("side_bar_sort_users"))
        val channelGroup = ToggleGroup()
        val userGroup = ToggleGroup()
        // Each sorting method yields one radio item in each group, and a group allows one ticked
        // item. The label comes from the resource key sort_<NAME>, so a new enum constant without
        // that key makes getString throw MissingResourceException.
        for (method in SortingMethod.values()) {
            val label = Globals.mBundle.getString("sort_" + method.name)
            channelMenu.items.add(RadioMenuItem(label).apply {
                toggleGroup = channelGroup
                userData = method
                // The tree's comparator reads the new method lazily, so a rebuild is all it needs.
                setOnAction { fragment.changeChannelComparator(method); tree.requestRebuild() }
            })
            userMenu.items.add(RadioMenuItem(label).apply {
                toggleGroup = userGroup
                userData = method
                setOnAction {
                    fragment.changeUserComparator(method)
                    // The user list needs a fresh comparator for its SortedList, and the tree a
                    // rebuild because users sit inside its channels.
                    sortedUsers.comparator = userOrder()
                    tree.requestRebuild()
                }
            })
        }
        sortButton.items.setAll(channelMenu, userMenu)
        // The stored methods may arrive after the menu is built.
        sortButton.setOnShowing {
            // Each time the menu opens, the item whose userData equals the stored method is ticked
            // and the others are unticked.
            channelGroup.toggles.forEach { it.isSelected = it.userData == SideBarFragment.sortingChannelMethod }
            userGroup.toggles.forEach { it.isSelected = it.userData == SideBarFragment.sortingUserMethod }
        }
    }

    /**
     * The all-zones entry comes first, then the fragment's zones, and the plugin's active zone is
     * selected by id. With no active zone, or an id not in the list, the selection falls back to
     * all zones. For example, zones 3 and 7 with active zone 7 give the items [all, 3, 7] and the
     * value 7.
     */
    private fun fillZones() {
        zoneBox.items.setAll(listOf(allZones) + fragment.zones)
        val active = fragment.channelPlugin.activeZone
        zoneBox.value = zoneBox.items.firstOrNull { it.id == active?.id } ?: allZones
    }

    /**
     * A menu is built for each request, so its favourite label matches the favourites at that
     * moment. Its action toggles from the state captured when the menu was built.
     */
    private fun channelMenu(channel: Channel): ContextMenu {
        val join = MenuItem(Globals.mBundle.getString("side_bar_join")).apply {
            setOnAction { fragment.onChannelTreeClick(channel) }
        }
        val favourite = favourites.contains(channel.id)
        val toggle = MenuItem(Globals.mBundle.getString(if (favourite) "side_bar_remove_favourite" else "side_bar_add_favourite")).apply {
            setOnAction {
                // Kotlin's minus drops the first copy of the id and plus appends it at the end, so
                // favourites keep the order in which they were added. The new list then goes to
                // the tree and to the fragment for saving.
                favourites = if (favourite) favourites - channel.id else favourites + channel.id
                tree.favourites = favourites
                fragment.saveFavoriteChannels(favourites)
            }
        }
        val sound = MenuItem(Globals.mBundle.getString("side_bar_sound_settings")).apply {
            setOnAction { ChannelSoundSettingDialog(channel).show() }
        }
        return ContextMenu(join, toggle, sound)
    }

    fun showBook(enabled: Boolean) = fx { bookIndicator.isVisible = enabled }

    /**
     * The flag is set on the caller's thread before the placeholder change is queued, so a check
     * right after this call already sees the side bar as loading.
     */
    fun setViewHolderChannelsProgressIndicator() {
        isLoadingChannels = true
        fx { tree.placeholder = ProgressIndicator() }
    }

    /**
     * A ListView shows its placeholder only while it has no items.
     */
    fun setViewHolderUsersProgressIndicator() = fx { userList.placeholder = ProgressIndicator() }

    fun setViewHolderChannelEmpty() = fx { tree.placeholder = Label(Globals.mBundle.getString("side_bar_no_channels")) }

    fun setViewHolderUsersEmpty() = fx { userList.placeholder = Label(Globals.mBundle.getString("side_bar_no_users")) }

    /** Shows exactly these channels (a refill). */
    fun addChannels(channels: Collection<Channel>) {
        // The copy is taken on the calling thread, so later changes by the caller do not reach the
        // queued block. The tree and allChannels get the same list, and loading ends only after
        // both are filled.
        val copy = ArrayList(channels)
        fx {
            tree.setChannels(copy)
            allChannels.setAll(copy)
            isLoadingChannels = false
        }
    }

    /**
     * Same steps as channelUpdate: the tree's putChannel, then putCall, which adds or replaces the
     * channel by id.
     */
    fun addChannel(channel: Channel) = fx { tree.putChannel(channel); putCall(channel) }

    fun channelUpdate(channel: Channel) = fx { tree.putChannel(channel); putCall(channel) }

    /**
     * Removal matches by id, so a newer instance of the same channel still matches.
     */
    fun channelRemove(channel: Channel) = fx { tree.removeChannel(channel); allChannels.removeIf { it.id == channel.id } }

    /** Puts the channel into the calls panel's list again, so its filters and markers see its change. */
    private fun putCall(channel: Channel) {
        // An existing channel is replaced at its position, otherwise the channel is appended. For
        // example, channel 5 at index 2 is swapped in at index 2. Setting the slot fires a change
        // on allChannels, and the event then asks the calls lists to filter again.
        val index = allChannels.indexOfFirst { it.id == channel.id }
        if (index >= 0) allChannels[index] = channel else allChannels.add(channel)
        Globals.EVENT_BUS.post(CallsUpdateEvent())
    }

    /** Shows exactly these users in the tree (a refill). */
    fun addUsers(users: Collection<User>) {
        val copy = ArrayList(users)
        fx { tree.setUsers(copy) }
    }

    /** Shows exactly these users in the user list (a refill). */
    fun addUsersToUserList(users: Collection<User>) {
        // this.users is needed because the parameter has the same name and shadows the field.
        val copy = ArrayList(users)
        fx { this.users.setAll(copy) }
    }

    /**
     * The contains check keeps at most one equal user in the list.
     */
    fun addUser(user: User) = fx {
        tree.putUser(user)
        if (!users.contains(user)) users.add(user)
    }

    fun userRemove(user: User) = fx {
        tree.removeUser(user)
        // remove drops the first equal user, which is the only one because addUser never adds a
        // duplicate.
        users.remove(user)
    }

    /**
     * A null list and null ids are dropped on the calling thread; for example, [3, null, 8]
     * becomes [3, 8]. The field and the tree are replaced together on the JavaFX thread, so the
     * context menus and the rows agree.
     */
    fun setFavoriteChannels(list: List<Int?>?) {
        val ids = list.orEmpty().filterNotNull()
        fx {
            favourites = ids
            tree.favourites = ids
        }
    }

    /** Opens the tree down to the user's channel and scrolls to it. */
    fun setCurrentChannel(user: User) = fx { user.channel?.let { tree.reveal(it) } }

    /**
     * A null menu is passed through to the tree unchanged.
     */
    fun scrollToAndOpenContextMenu(channel: Channel, menu: ContextMenu?) = fx { tree.scrollToAndOpenContextMenu(channel, menu) }

    /**
     * Returns the live box from the FXML, not a copy, so changes to it show in the side bar.
     */
    fun vbIndividualCall(): VBox = vbIndividualCall

    /** Puts the PTT bar at the bottom of the side bar. */
    fun injectUiPttComponent(uiPttComponent: PttComponent) = fx { root.children.add(uiPttComponent) }

    /**
     * Detaches from the fragment's zones and from the search field, then empties the tree and the
     * users list.
     */
    fun dispose() = fx {
        fragment.zones.removeListener(zonesListener)
        tree.findStr.unbind()
        tree.clear()
        users.clear()
    }

    /**
     * On the JavaFX thread the block runs at once, which is before any blocks still queued.
     * Elsewhere it is queued with runLater, which runs blocks in the order they were posted, so
     * calls from one thread apply in order.
     */
    private fun fx(block: () -> Unit) {
        if (Platform.isFxApplicationThread()) block() else Platform.runLater(block)
    }
}
