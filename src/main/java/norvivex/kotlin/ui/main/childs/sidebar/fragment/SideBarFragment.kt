/*
 * Keeps a JavaFX sidebar's channel tree and user list in step with the service, handing display
 * work to SideBarController. Two id-keyed maps, mapChannels and mapUsers, hold what is shown; a
 * full refresh rebuilds them, and callbacks from the channel plugin, user manager and contact book
 * then patch them one item at a time. The refresh stops those callbacks, gathers fresh data,
 * applies the contact-book filter, fills the maps and the controller, and only then turns the
 * callbacks back on. Showing the view, connection-state changes and destroy add or drop the
 * subscriptions. Channel clicks are checked against the active zone, and a current user left in a
 * channel they cannot enter is moved.
 */
package norvivex.kotlin.ui.main.childs.sidebar.fragment

import java.util.concurrent.ConcurrentHashMap

import javafx.beans.InvalidationListener
import javafx.beans.property.ReadOnlyBooleanProperty
import javafx.beans.property.ReadOnlyDoubleProperty
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.layout.VBox

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.javafx.JavaFx

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import norvivex.Globals
import norvivex.dc.SortingMethod
import norvivex.dc.core.NorvivexDC
import norvivex.dc.ptt.PttComponent
import norvivex.kotlin.interactor.avatar.ProfilesInteractor
import norvivex.kotlin.interactor.status.RoleStatusSchema
import norvivex.kotlin.ui.base.fragments.BaseFragment
import norvivex.kotlin.ui.base.interfaces.IFragment
import norvivex.kotlin.ui.main.childs.sidebar.controller.SideBarController
import norvivex.kotlin.ui.main.childs.sidebar.delegates.SideBarGlobalEventBusDelegate
import norvivex.kotlin.ui.main.childs.sidebar.delegates.SideBarZonesDelegate
import norvivex.kotlin.ui.main.childs.sidebar.interfaces.IGlobalEventLeftSideListener
import norvivex.kotlin.ui.main.childs.sidebar.interfaces.IZonesDelegated
import norvivex.kotlin.ui.main.childs.sidebar.repository.FavoriteChannelsRepositoryJson
import norvivex.kotlin.utils.custom.cells.treecells.CallsUpdateEvent
import norvivex.model.Channel
import norvivex.model.User
import norvivex.model.Zone
import norvivex.plugins.channel.ChannelPlugin
import norvivex.plugins.channel.ChannelServiceListener
import norvivex.plugins.contact_book.ContactBookManager
import norvivex.plugins.emergency.EmergencyPlugin
import norvivex.plugins.select_to_ptt.SelectToPttPlugin
import norvivex.service.ConnectionSettings
import norvivex.service.NorvivexService
import norvivex.service.NorvivexServiceManager
import norvivex.ui.dialogs.InformationDialog
import norvivex.ui.dialogs.StaticDialogsNames

class SideBarFragment : BaseFragment<SideBarController, IFragment>(), ChannelServiceListener,
        NorvivexService.UserObserver, IGlobalEventLeftSideListener, IZonesDelegated {

    /**
     * Kept public, unlike most of the fragment's state.
     */
    val logger: Logger = LoggerFactory.getLogger(SideBarFragment::class.java.name)

    /**
     * The refresh in progress, kept so the next refresh can cancel it and wait for it to end
     * before starting, which lets only one rebuild run at a time.
     */
    private var listUpdateJob: Job? = null

    val contactBookManager = ContactBookManager.getInstance()
    override val channelPlugin: ChannelPlugin = Globals.SERVICE.pluginManager.getPlugin(ChannelPlugin::class.java)
    val userManager: NorvivexService.UserManager = Globals.SERVICE.userManager
    private val controller: SideBarController
    /**
     * Copies of the contact book's channels and users from the last finished refresh; both stay
     * null until the first one finishes.
     */
    var channelsContactBook: ArrayList<Channel>? = null
    var usersContactBook: ArrayList<User>? = null
    /**
     * Shown channels and users by id, written from background coroutines and from service
     * callbacks. An id already in a map is how callbacks spot a duplicate and skip it.
     */
    val mapChannels = ConcurrentHashMap<Int, Channel>()
    val mapUsers = ConcurrentHashMap<Int, User>()

    private val connectionListener = ConnectionListener(this)
    private val repositoryJson: FavoriteChannelsRepositoryJson = FavoriteChannelsRepositoryJson()
    private val eventBus: SideBarGlobalEventBusDelegate = SideBarGlobalEventBusDelegate(this)
    val zonesDelegate = SideBarZonesDelegate(this)
    /**
     * True only while the event-bus delegate is registered, so unregister is never called for a
     * registration that was not made.
     */
    private var subscribed = false

    /**
     * The sort methods are loaded on a background dispatcher, so they may still be loading when
     * the controller is built and fillSortMethod runs.
     */
    init {
        fillSortingMethods()

        controller = SideBarController(this, "/fxml/left_side.fxml")
        controller.fillSortMethod()

        Globals.SERVICE.registerObserver(connectionListener)
        controller.setViewHolderChannelsProgressIndicator()
        controller.setViewHolderUsersProgressIndicator()

        // Shows or hides the contact book now, then again each time its enabled flag changes.
        controller.showBook(contactBookManager.isEnabled)

        contactBookManager.enableProperty().addListener(InvalidationListener {
            controller.showBook(contactBookManager.isEnabled)
        })
    }

    override fun getController(): SideBarController {
        return controller
    }

    val enabledZoneProperty: ReadOnlyBooleanProperty
        get() = zonesDelegate.isZonesEnabledProperty

    /**
     * The contact-book filter is applied only inside the refresh, so toggling the book simply
     * starts a new refresh.
     */
    fun toggleBook() {
        updateList()
    }

    private fun addToListen() {
        // The contact book keeps a list, so an earlier subscription is dropped before this one.
        removeListen()
        contactBookManager.addChannelListener(this)
        contactBookManager.registerUserObserver(this)
        Globals.EVENT_BUS.register(eventBus)
        subscribed = true
    }

    /**
     * Also removes the channel listener and user observer that the refresh registers, and
     * unsubscribes zones, so this one call stops all incoming updates.
     */
    private fun removeListen() {
        if (subscribed) {
            Globals.EVENT_BUS.unregister(eventBus)
            subscribed = false
        }
        contactBookManager.removeChannelListener(this)
        contactBookManager.unregisterUserObserver(this)
        channelPlugin.removeListener(this)
        userManager.unregisterUserObserver(this)
        zonesDelegate.unsubscribe()
    }

    /**
     * Queued on the single background dispatcher, so refresh requests start one after another.
     */
    fun updateList() = launch(bgSingleDispatcher) {
        updateLocalData()
    }

    val sideWidthProperty: ReadOnlyDoubleProperty
        get() = controller.sideWidthProperty

    val grubSizeFromSetting: String
        get() = NorvivexDC.SETTINGS.getSettings(ConnectionSettings::class.java).getApplicationSetting(8)

    val udpUsedProperty: ReadOnlyBooleanProperty
        get() = Globals.SERVICE.connectionManager.udpUsedProperty()

    /**
     * Suspends until the previous refresh has fully stopped, then starts a new one and stores it
     * in listUpdateJob.
     */
    private suspend fun updateLocalData(): Job {
        listUpdateJob?.cancelAndJoin()
        return launch(bgSingleDispatcher) {
            // Profile updates, the channel listener and the user observer are all stopped first,
            // so no callback changes the maps while they are rebuilt.
            ProfilesInteractor.unsubscribe()
            channelPlugin.removeListener(this@SideBarFragment)
            userManager.unregisterUserObserver(this@SideBarFragment)
            val newChannelsContactBook = Ref.ObjectRef<ArrayList<Channel>>()
            val newUsersContactBook = Ref.ObjectRef<ArrayList<User>>()
            // The lambdas that load data produce a contact-book snapshot, a channel map, the
            // favourite order, a user map and a fresh SubscriptionRestoreState. The apply step
            // gets the maps, the favourites and that state. The error step keeps the old tree and
            // shows a dialog. The last two lambdas re-register the channel listener and the user
            // observer.
            transactionalRefill(
                {
                    newChannelsContactBook.element = ArrayList(contactBookManager.channelContactList)
                    newUsersContactBook.element = ArrayList(contactBookManager.userContactList)
                },
                {
                    channelPlugin.channels.associateByTo(ConcurrentHashMap()) { it.id }
                },
                {
                    loadFavoriteChannels()
                },
                {
                    // wait until the user list is loaded
                    while (userManager.isLoadUsersInProgress) {
                        delay(300)
                    }
                    // Only users who are current, online, or in a channel are kept.
                    userManager.users.asSequence()
                        .filter { it.isCurrent || it.isOnline || it.channel != null }
                        .associateByTo(ConcurrentHashMap()) { it.id }
                },
                {
                    SubscriptionRestoreState()
                },
                { newMapChannels: ConcurrentHashMap<Int, Channel>, newMapUsers: ConcurrentHashMap<Int, User>, favouriteChannels: List<Int?>?, subscriptions: SubscriptionRestoreState ->
                    withContext(Dispatchers.JavaFx) {
                        controller.setViewHolderChannelsProgressIndicator()
                        controller.setViewHolderUsersProgressIndicator()
                    }
                    // The maps are filled before the listener and observer are re-registered, so
                    // callbacks that arrive afterwards find existing ids and do not add
                    // duplicates.
                    // With the contact book on, only its channels and users (and the current user) are shown.
                    if (contactBookManager.isEnabled) {
                        // Example: book users {2, 3} and loaded users 1 (current), 2 and 4 leave 1
                        // and 2, because the current user is always kept.
                        val bookChannels = newChannelsContactBook.element.map { it.id }.toSet()
                        val bookUsers = newUsersContactBook.element.map { it.id }.toSet()
                        newMapChannels.keys.retainAll(bookChannels)
                        newMapUsers.values.removeIf { !it.isCurrent && it.id !in bookUsers }
                    }
                    mapChannels.clear()
                    mapChannels.putAll(newMapChannels)
                    controller.addChannels(newMapChannels.values)
                    channelPlugin.addListener(this@SideBarFragment)
                    // These flags record which re-registrations the apply step has already done.
                    subscriptions.channelListenerReturned = true
                    mapUsers.clear()
                    mapUsers.putAll(newMapUsers)
                    controller.addUsers(newMapUsers.values)
                    controller.addUsersToUserList(newMapUsers.values)
                    userManager.registerUserObserver(this@SideBarFragment)
                    subscriptions.userObserverReturned = true
                    controller.setFavoriteChannels(favouriteChannels)
                    // The current user's channel is marked only if the filtered map contains a
                    // current user.
                    newMapUsers.values.firstOrNull { it.isCurrent }?.let {
                        controller.setCurrentChannel(it)
                    }
                    channelsContactBook = newChannelsContactBook.element
                    usersContactBook = newUsersContactBook.element
                    ProfilesInteractor.subscribe()
                    zonesDelegate.subscribe()
                    // Progress indicators stay up for 5 s after the lists are filled, then switch
                    // to the empty-state holders.
                    delay(5000)
                    controller.setViewHolderChannelEmpty()
                    controller.setViewHolderUsersEmpty()
                },
                { e ->
                    logger.warn("updateLocalData refresh failed - keeping previous channel/user tree", e)
                    Globals.DIALOGS_SERVICE.showNonBlockingDialog(StaticDialogsNames.INFORMATION_WINDOW, null, InformationDialog(
                        "Could not refresh the channel/user list. Showing the previous list."
                    ) {
                        Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames.INFORMATION_WINDOW)
                    }, null, "")
                    Unit
                },
                {
                    channelPlugin.addListener(this@SideBarFragment)
                },
                {
                    userManager.registerUserObserver(this@SideBarFragment)
                },
            )
        }.also { listUpdateJob = it }
    }


    override fun addChannelsOnSubscribe(): Boolean {
        return false
    }

    override fun addUsersOnSubscribe(): Boolean {
        return false
    }

    override fun getView(): Node {
        return controller.getViewNode()
    }

    override fun getNameFragment(): String {
        return "SideBar"
    }


    override fun onUserAdded(user: User?) {
        userAdd(user)
    }

    /**
     * Same filter as userAdd; ids already in mapUsers are skipped, so a user ingested twice is
     * added once.
     */
    override fun onUsersIngested(users: MutableCollection<User>) {
        // snapshot the collection before processing it in the background
        val batch = ArrayList(users)
        launch(bgSingleDispatcher) {
            for (u in batch) {
                if (u != null && u.isVisible && u.isOnline && u.channel != null && mapUsers[u.id] == null) {
                    mapUsers[u.id] = u
                    controller.addUser(u)
                }
            }
        }
    }

    /**
     * A user is shown only if visible, online and in a channel, and only if their id is not
     * already mapped.
     */
    fun userAdd(user: User?) = launch(bgSingleDispatcher) {
        if (user != null && user.isVisible && user.isOnline && user.channel != null) {
            if (mapUsers[user.id] == null) {
                mapUsers[user.id] = user
                controller.addUser(user)
            }
        }
    }

    override fun onUserUpdated(user: User?) {
        if (user == null) return
        updateUser(user)
    }

    /**
     * Each update first takes the user off the emergency plugin's ignore list. An unmapped user
     * who is in a channel goes through userAdd, which can still reject them. A mapped user is
     * checked in order: the current user's channel marker is refreshed, the current user is moved
     * if their channel is missing or cannot be entered, and anyone offline, without a channel, or
     * in a forbidden emergency channel is removed.
     */
    private fun updateUser(user: User) = launch(bgSingleDispatcher) {
        val emergencyPlugin = Globals.SERVICE.pluginManager.getPlugin(EmergencyPlugin::class.java)
        emergencyPlugin.removerUserFromIgnore(user.id)

        if (mapUsers[user.id] == null && user.channel != null) {
            userAdd(user)
        } else {
            if (user.isCurrent) controller.setCurrentChannel(user)
            // Forcefully switch to the first channel that can be entered
            if (user.isCurrent && (user.channel == null || !user.channel.canEnter())) {
                joinToPermittedChannel(user)
                return@launch
            }
            if (!user.isOnline || user.channel == null) {
                removeUser(user)
                return@launch
            }
            //IS EMERGENCY
            if (EmergencyPlugin.isEmergencyChannelForbidden(user.channel.id)) {
                removeUser(user)
                return@launch
            }
        }
    }

    /**
     * Any user without an enterable channel is removed from the list first. After that, only the
     * current user is moved. The choice is the first channel in mapChannels iteration order, which
     * is hash order and not the tree's sort order, that can be entered and is permitted in the
     * zone. If none qualifies, nothing is joined.
     */
    fun joinToPermittedChannel(user: User) {
        if (user.channel == null || !user.channel.canEnter()) {
            removeUser(user)
        }
        if (!user.isCurrent) return
        // find the first channel that can be entered and is permitted in the zone
        val entryForbiddenChannel = mapChannels.asSequence().find {
            it.value.canEnter() && channelPlugin.channelIsZonePermitted(it.value)
        }
        // join it
        if (entryForbiddenChannel != null) {
            channelPlugin.joinChannelIfPossible(entryForbiddenChannel.value.id)
            val selectToPttPlugin = Globals.SERVICE.pluginManager.getPlugin(SelectToPttPlugin::class.java)
            selectToPttPlugin.onChannelClicked(entryForbiddenChannel.value)
        }
    }

    override fun onUserRemoved(user: User?) {
        if (user == null) return
        removeUser(user)
    }

    /**
     * Removes the stored instance rather than the argument, so the controller gets the same object
     * it was given when the user was added.
     */
    fun removeUser(user: User) = launch(bgSingleDispatcher) {
        mapUsers[user.id]?.let { u ->
            mapUsers.remove(user.id)
            controller.userRemove(u)
        }
    }

    override fun onChannelRemoved(channel: Channel?) {
        if (channel == null) return
        // Channels with an id of zero or below are left in the map and in the tree.
        if (channel.id > 0) {
            mapChannels.remove(channel.id)
            controller.channelRemove(channel)
        }
    }

    override fun onChannelAdded(channel: Channel?) {
        if (channel == null) return
        // An id already present is handled as an update, so a repeated add never makes a second
        // tree node.
        if (mapChannels[channel.id] != null) {
            onChannelUpdated(channel)
            return
        }
        mapChannels[channel.id] = channel
        controller.addChannel(channel)
        deferredChannelTask(channel)
        // Posted for every channel that is actually new.
        Globals.EVENT_BUS.post(CallsUpdateEvent())
    }

    override fun onChannelUpdated(channel: Channel?) {
        // Runs on the JavaFX thread. If the current channel stops being enterable and is not an
        // emergency channel, the current user is moved elsewhere.
        launch(Dispatchers.JavaFx) {
            if (channel == null) return@launch
            controller.channelUpdate(channel)
            if (channel.id == userManager.currentChannelId && !channel.canEnter() && !EmergencyPlugin.isChannelEmergency(channel)) {
                joinToPermittedChannel(userManager.currentUser)
                return@launch
            }
        }
    }

    /**
     * Checks every 3 s until the controller stops loading channels, then runs the same forced-move
     * check as onChannelUpdated for the new channel.
     */
    private fun deferredChannelTask(channel: Channel) = bgScope.launch {
        //DO IT AFTER TREE FILLED
        //RESTRICT ACCESS INSIDE CHANNEL
        while (controller.isLoadingChannels) {
            delay(3000)
        }
        if (channel.id == userManager.currentChannelId && !channel.canEnter() && !EmergencyPlugin.isChannelEmergency(channel)) {
            joinToPermittedChannel(userManager.currentUser)
        }
    }


    override fun onBeforeShow() {
        super.onBeforeShow()
    }

    /**
     * Subscriptions are added before the first refresh, which removes and re-adds its own listener
     * and observer.
     */
    override fun onAfterShow() {
        super.onAfterShow()
        addToListen()
        updateList()
    }

    /**
     * Drops the connection observer, every subscription and the controller's resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        Globals.SERVICE.unregisterObserver(connectionListener)
        removeListen()
        controller.dispose()
    }

    /**
     * Keeps a reference to the fragment and maps connection states to subscription changes.
     */
    private class ConnectionListener internal constructor(val fragment: SideBarFragment) : NorvivexService.ConnectionObserver {
        override fun onConnectionStateChanged(state: Int) {
            when (state) {
                // States 0 and 4 drop all subscriptions; state 3 subscribes again and rebuilds the
                // lists. Other states change nothing.
                0,
                4 -> {
                    fragment.removeListen()
                }
                3 -> {
                    fragment.addToListen()
                    fragment.updateList()
                }
            }
        }

        override fun onError(code: Int, error: String?) {
            fragment.removeListen()
        }
    }

    /**
     * A click does nothing when no selection is needed and there is no current user or the click
     * is on their current channel.
     */
    fun onChannelTreeClick(channel: Channel) {
        val selectToPttPlugin = Globals.SERVICE.pluginManager.getPlugin(SelectToPttPlugin::class.java)
        if (!selectToPttPlugin.isNeededSelect && (Globals.SERVICE.userManager.currentUser == null || channel == Globals.SERVICE.userManager.currentUser.channel)) {
            return
        }

        val zone = channelPlugin.activeZone

        // Warns instead of joining when a zone with id 0 or more is active, does not list the
        // channel, and the channel is not an emergency one, unless the channel is temporary and
        // its parent is listed. Example: zone {5}, channel 9 with parent 5 joins if temporary and
        // warns otherwise.
        if (zone != null && zone.id >= 0 && !zone.channels.contains(channel.id) && (!zone.channels.contains(channel.parentId) || !channel.isTemporary) && !EmergencyPlugin.isChannelEmergency(channel)) {
            val warningText = Globals.NOTIFICATION_BUNDLE.getString("channel_inaccessible")
            Globals.DIALOGS_SERVICE.showNonBlockingDialog(
                StaticDialogsNames.INFORMATION_WINDOW, null, InformationDialog(String.format(warningText, channel.name)) {
                    Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames.INFORMATION_WINDOW)
                }, null, ""
            )
        } else {
            channelPlugin.joinChannelIfPossible(channel.id)
            selectToPttPlugin.onChannelClicked(channel)
        }
    }

    /**
     * Waits 10 s, then allows the schema wait up to 40 s. A timeout is only logged and is not
     * tried again; other exceptions are not caught here.
     */
    fun retryRoleStatusSchemaInBackground() = bgScope.launch {
        delay(ROLE_STATUS_SCHEMA_RETRY_DELAY_MS)
        try {
            withTimeout(ROLE_STATUS_SCHEMA_TIMEOUT_MS) { roleStatusSchemaAttempt() }
        } catch (e: TimeoutCancellationException) {
            logger.error(
                "Role/status schema background retry exceeded the {} ms bound again; giving up for this session",
                ROLE_STATUS_SCHEMA_TIMEOUT_MS,
            )
        }
    }

    private suspend fun roleStatusSchemaAttempt() = RoleStatusSchema.awaitSchema()

    /**
     * Reads both sort methods from stored settings, using the current index code of each as the
     * default.
     */
    private fun fillSortingMethods() = launch(bgSingleDispatcher) {
        sortingChannelMethod = SortingMethod.fromIndCode(SALC_MAP[SETTINGS_TAG_PREFIX]?.getParameterValue(SETTINGS_TAG_SORTMETHOD, Integer.valueOf(sortingChannelMethod.indCode)).toString())
        sortingUserMethod = SortingMethod.fromIndCode(SALC_MAP?.get(SETTINGS_TAG_PREFIX)?.getParameterValue(SETTINGS_TAG_SORTMETHOD, Integer.valueOf(sortingUserMethod.indCode)).toString())
    }

    /**
     * Each argument that is not null is written under the sort-method key.
     */
    private fun saveSortMethods(chanelSort: SortingMethod? = null, userSort: SortingMethod? = null) = launch(bgSingleDispatcher) {
        SALC_MAP[SETTINGS_TAG_PREFIX]?.apply {
            chanelSort?.let { setParameterValue(SETTINGS_TAG_SORTMETHOD, chanelSort.indCode) }
            userSort?.let { setParameterValue(SETTINGS_TAG_SORTMETHOD, userSort.indCode) }
        }
    }

    /**
     * Updates the shared static choice and saves it in the background; the user variant below
     * works the same way.
     */
    fun changeChannelComparator(sortingMethod: SortingMethod) {
        sortingChannelMethod = sortingMethod
        saveSortMethods(sortingChannelMethod, sortingUserMethod)
    }

    fun changeUserComparator(sortingMethod: SortingMethod) {
        sortingUserMethod = sortingMethod
        saveSortMethods(sortingChannelMethod, sortingUserMethod)
    }

    override fun updateZones() {
    }

    fun injectUiPttComponent(uiPttComponent: PttComponent) {
        controller.injectUiPttComponent(uiPttComponent)
    }

    /**
     * Favourite order is stored per connection, keyed by the connection hash widened to Long.
     */
    fun saveFavoriteChannels(list: List<Int?>) = launch(bgDispatcher) {
        NorvivexServiceManager.getIntHashUserConnection()
        repositoryJson.saveOrder(NorvivexServiceManager.getIntHashUserConnection().toLong(), list, null)
    }

    /**
     * Returns the order saved for the current connection; the refresh passes it to the controller.
     */
    suspend fun loadFavoriteChannels(): List<Int?>? {
        return repositoryJson.getOrder(NorvivexServiceManager.getIntHashUserConnection().toLong())
    }

    override fun openContextMenuOnChannel(ch: Channel, cm: ContextMenu?) {
        controller.scrollToAndOpenContextMenu(ch, cm)
    }

    fun vbIndividualCall(): VBox {
        return controller.vbIndividualCall()
    }

    val zones: ObservableList<Zone>
        get() = zonesDelegate.zones


    /**
     * Sort methods are static, so every instance of the fragment shares them; both start as
     * ByIdAsc.
     */
    companion object {
        var sortingChannelMethod = SortingMethod.ByIdAsc
        var sortingUserMethod = SortingMethod.ByIdAsc

        private const val ROLE_STATUS_SCHEMA_TIMEOUT_MS = 40000L
        private const val ROLE_STATUS_SCHEMA_RETRY_DELAY_MS = 10000L
    }


}
