/*
 * Keeps the channels and users in two id-keyed maps and flattens them into the rows of a ListView.
 * Every mutator only calls requestRebuild, which schedules one rebuild with Platform.runLater no
 * matter how many calls come before it runs. Each rebuild walks the channel tree from its roots
 * and replaces all items at once. The open or closed state lives in collapsedIds, keyed by channel
 * id, because each rebuild makes new ChannelItem objects. TreeCell draws a ChannelItem through
 * ChannelItemForTreeView and a UserItem through UserRowView.
 */
package norvivex.kotlin.utils.custom.cells.treecells

import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ReadOnlyBooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.geometry.Pos
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import norvivex.model.Channel
import norvivex.model.User

/**
 * The channel tree as a list: each channel row is followed, while it is open, by the users in the
 * channel and then by its sub-channels. Change it on the JavaFX thread; the rows are rebuilt once
 * per change burst, and also when a channel's user count changes (a user moved).
 */
class ChannelUserListView : ListView<ChannelUserListView.Item>() {

    sealed class Item

    /** A channel row. A new one is made on each rebuild, so a cell always binds afresh. */
    class ChannelItem internal constructor(val channel: Channel, open: Boolean, val depth: Int) : Item() {
        /**
         * Starts as the opposite of open. Rebuild adds a listener that copies each change into
         * collapsedIds and requests a rebuild, so toggling it lays the list out again.
         */
        val collapsed: BooleanProperty = SimpleBooleanProperty(!open)

        /** No users and no sub-channels. */
        var isEmpty = true
            internal set

        /** The last channel row inside an open top-level channel. */
        val isTailOfOpenTop: BooleanProperty = SimpleBooleanProperty(false)

        /**
         * Read once when the row is built, so a later change of the config shows only after the
         * next rebuild.
         */
        private val endToEndVoice = SimpleBooleanProperty("1" == channel.getConfig("e2e"))

        /** Whether the channel's voice is encrypted end to end (channel config "e2e" = "1"). */
        fun getEndToEndVoiceState(): ReadOnlyBooleanProperty = endToEndVoice
    }

    class UserItem internal constructor(val user: User, val depth: Int) : Item()

    /** Text searched for in the channel names; matching rows are marked. */
    val findStr: StringProperty = SimpleStringProperty("")

    /**
     * Both comparators apply on the next rebuild. Unlike favourites, assigning one doesn't request
     * a rebuild by itself.
     */
    var channelComparator: Comparator<Channel> = compareBy { it.id }
    var userComparator: Comparator<User> = compareBy { it.id }

    /** Favourite channel ids, in order; favourites come first among their siblings. */
    var favourites: List<Int> = emptyList()
        set(value) {
            field = value
            requestRebuild()
        }

    var onChannelClick: (Channel) -> Unit = {}
    var contextMenuFactory: (Channel) -> ContextMenu? = { null }

    private val channels = LinkedHashMap<Int, Channel>()
    private val users = LinkedHashMap<Int, User>()
    private val collapsedIds = HashSet<Int>()
    /**
     * One shared instance, so it can be removed again from a channel's user count when that
     * channel is replaced or dropped.
     */
    private val countListener = InvalidationListener { requestRebuild() }
    /**
     * True between scheduling a rebuild and running it; it merges a burst of changes into a single
     * rebuild.
     */
    private var rebuildPending = false

    init {
        styleClass.add("channel-tree")
        selectionModel = NoSelectionModel()
        isFocusTraversable = false
        setCellFactory { TreeCell(this) }
    }

    fun setChannels(list: Collection<Channel>) {
        // Detaches the count listener from the old channels before the map is emptied, so dropped
        // channels no longer trigger rebuilds.
        channels.values.forEach { it.userCountProperty().removeListener(countListener) }
        channels.clear()
        list.forEach { putChannel(it) }
        requestRebuild()
    }

    fun putChannel(channel: Channel) {
        // put returns the channel previously stored under the id, and its listener is removed
        // before the new one is added. Putting the same instance again therefore still leaves
        // exactly one listener on it.
        channels.put(channel.id, channel)?.userCountProperty()?.removeListener(countListener)
        channel.userCountProperty().addListener(countListener)
        requestRebuild()
    }

    fun removeChannel(channel: Channel) {
        channels.remove(channel.id)?.userCountProperty()?.removeListener(countListener)
        requestRebuild()
    }

    fun setUsers(list: Collection<User>) {
        users.clear()
        list.forEach { users[it.id] = it }
        requestRebuild()
    }

    fun putUser(user: User) {
        users[user.id] = user
        requestRebuild()
    }

    fun removeUser(user: User) {
        users.remove(user.id)
        requestRebuild()
    }

    fun clear() {
        setChannels(emptyList())
        setUsers(emptyList())
    }

    fun requestRebuild() {
        if (rebuildPending) return
        rebuildPending = true
        Platform.runLater {
            // Cleared before rebuild runs, so any change made afterwards schedules a fresh
            // rebuild.
            rebuildPending = false
            rebuild()
        }
    }

    /** Opens the channel's ancestors, scrolls to it and opens the context menu on its row. */
    fun scrollToAndOpenContextMenu(channel: Channel, menu: ContextMenu?) {
        reveal(channel)
        Platform.runLater {
            // Runs a pulse later, after reveal has rebuilt and scrolled. Only rows that currently
            // exist as cells are found, so if the channel's row isn't on screen or has no screen
            // position, no menu appears. The menu opens 20 pixels in from the row's left edge, at
            // its bottom, and a given menu takes precedence over contextMenuFactory.
            val row = lookupAll(".channel-tree-row").filterIsInstance<ChannelItemForTreeView>()
                .firstOrNull { it.currentChannelItem?.channel?.id == channel.id } ?: return@runLater
            val bounds = row.localToScreen(row.boundsInLocal) ?: return@runLater
            (menu ?: contextMenuFactory(channel))?.show(row, bounds.minX + 20, bounds.maxY)
        }
    }

    /** Makes sure the channel's ancestors are open and scrolls to it. */
    fun reveal(channel: Channel) {
        // seen starts with the channel itself and stops the walk at any repeated id, so a parent
        // chain that loops ends instead of spinning.
        val seen = hashSetOf(channel.id)
        var parent = channels[channel.parentId]
        var opened = false
        // A root channel may name itself as its parent.
        while (parent != null && seen.add(parent.id)) {
            opened = collapsedIds.remove(parent.id) || opened
            parent = channels[parent.parentId]
        }
        // Rebuilds at once instead of through requestRebuild, so items already hold the opened
        // rows when the index is looked up below. A channel that isn't in the list leaves the
        // scroll position alone.
        if (opened) rebuild()
        val index = items.indexOfFirst { it is ChannelItem && it.channel.id == channel.id }
        if (index >= 0) scrollTo(index)
    }

    private fun rebuild() {
        // Favourites come first, in their order in favourites, and then the rest by
        // channelComparator. With favourites [7, 3], channel 7 maps to 0, channel 3 to 1 and every
        // other channel to Int.MAX_VALUE, so the order is 7, 3, then the others.
        val order = Comparator<Channel> { a, b ->
            val fa = favourites.indexOf(a.id).let { if (it < 0) Int.MAX_VALUE else it }
            val fb = favourites.indexOf(b.id).let { if (it < 0) Int.MAX_VALUE else it }
            if (fa != fb) fa.compareTo(fb) else channelComparator.compare(a, b)
        }
        // A channel whose parent isn't in the map, or which is its own parent, is grouped under
        // the null key and so becomes a root.
        val children = channels.values.groupBy { if (channels.containsKey(it.parentId) && it.parentId != it.id) it.parentId else null }
        // Users with no channel get no row.
        val usersIn = users.values.filter { it.channel != null }.groupBy { it.channel.id }
        val rows = ArrayList<Item>()

        fun add(channel: Channel, depth: Int) {
            val item = ChannelItem(channel, !collapsedIds.contains(channel.id), depth)
            val inChannel = usersIn[channel.id].orEmpty().sortedWith(userComparator)
            val subChannels = children[channel.id].orEmpty().sortedWith(order)
            // Counts users and sub-channels even when the row is collapsed, so a closed channel
            // with content is not empty.
            item.isEmpty = inChannel.isEmpty() && subChannels.isEmpty()
            item.collapsed.addListener { _, _, collapsed ->
                if (collapsed) collapsedIds.add(channel.id) else collapsedIds.remove(channel.id)
                requestRebuild()
            }
            rows.add(item)
            // Users come before sub-channels, each one level deeper; a collapsed row hides its
            // whole subtree.
            if (!item.collapsed.get()) {
                inChannel.forEach { rows.add(UserItem(it, depth + 1)) }
                subChannels.forEach { add(it, depth + 1) }
            }
        }

        for (root in children[null].orEmpty().sortedWith(order)) {
            // start marks the root's row, so the sublist after it holds only that root's
            // descendants, and the last channel among them gets isTailOfOpenTop. A collapsed root,
            // or one with only users, has no channel row after it, so nothing is marked.
            val start = rows.size
            add(root, 0)
            (rows.subList(start + 1, rows.size).lastOrNull { it is ChannelItem } as ChannelItem?)?.isTailOfOpenTop?.set(true)
        }
        // A single setAll, so the ListView sees one replacement instead of many edits.
        items.setAll(rows)
    }

    private class TreeCell(private val tree: ChannelUserListView) : ListCell<Item>() {
        /**
         * Each cell keeps one view of each kind and swaps which one is its graphic, so scrolling
         * reuses them instead of building new nodes.
         */
        private val channelView = ChannelItemForTreeView(tree)
        private val userView = UserRowView()

        init {
            styleClass.add("channel-tree-cell")
        }

        override fun updateItem(item: Item?, empty: Boolean) {
            super.updateItem(item, empty)
            // Runs for every item, including user rows and empty cells, before the graphic is
            // picked.
            channelView.unbind()
            graphic = when {
                empty || item == null -> null
                item is ChannelItem -> channelView.also { it.assign(item) }
                else -> userView.also { it.assign((item as UserItem).user, item.depth) }
            }
        }
    }
}

/**
 * A user row: online dot and the name (the alias if there is one).
 */
class UserRowView : HBox(6.0) {
    private val dot = Circle(4.0)
    private val name = Label()

    init {
        styleClass.add("user-tree-row")
        alignment = Pos.CENTER_LEFT
        children.addAll(dot, name)
    }

    fun assign(user: User, depth: Int) {
        // A null or blank alias falls back to the name.
        name.text = user.nameAlias?.takeIf { it.isNotBlank() } ?: user.name
        dot.fill = if (user.isOnline) Color.web("#99B925") else Color.GRAY
        // The indent grows by 16 pixels per level from 8: depth 1 gives 24, depth 2 gives 40.
        style = "-fx-padding: 2 4 2 ${8 + depth * 16};"
        // Drives the :current CSS pseudo-class.
        pseudoClassStateChanged(CURRENT, user.isCurrent)
    }

    private companion object {
        val CURRENT: javafx.css.PseudoClass = javafx.css.PseudoClass.getPseudoClass("current")
    }
}
