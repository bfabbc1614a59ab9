/*
 * Draws one channel of a ChannelUserListView and passes clicks on to the tree. assign unbinds the
 * previous item, then records the new one and calls bindChannel. Each fill method sets one part of
 * the row from the channel, and the matching ...Changed methods are entry points that redo that
 * part when it changes. Search marking reads the tree's findStr, indentation reads the item's
 * depth, and the call-queue icon reads the shared CallQueueChannelAcceptance of the channel id.
 */
package norvivex.kotlin.utils.custom.cells.treecells

import javafx.beans.InvalidationListener
import javafx.beans.property.StringProperty
import javafx.css.PseudoClass
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import norvivex.Globals
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon
import norvivex.model.Channel

/**
 * The row of a channel in the tree: open/close arrow, colour, id, kind icon, name, user count,
 * the talking user and state icons. A click on the row calls the tree's onChannelClick, a click on
 * the arrow opens or closes the channel. bindChannel ties the row to a channel; unbind undoes it.
 */
class ChannelItemForTreeView(private val tree: ChannelUserListView) : HBox(4.0) {

    val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)
    /**
     * unbind runs and clears these removal actions. Whatever binds the row adds its own here.
     */
    val disposers = ArrayList<() -> Unit>()
    var currentChannelItem: ChannelUserListView.ChannelItem? = null
        private set

    /**
     * Read through the tree each time, so all rows share the tree's one search text.
     */
    val findStr: StringProperty get() = tree.findStr
    /**
     * Marks the row as found when the search text is non-blank and occurs in the channel name,
     * ignoring case. For example, "ops" matches "Ops North". A blank search or an unassigned row
     * clears the mark.
     */
    val f = InvalidationListener {
        val text = findStr.get()
        val name = currentChannelItem?.channel?.name ?: ""
        pseudoClassStateChanged(PSEUDO_FOUND, !text.isNullOrBlank() && name.contains(text, ignoreCase = true))
    }

    val arrowIcon = icon("tree_arrow_icon", "tree-arrow")
    /**
     * A 4 px colour bar that is left out of the layout while hidden.
     */
    private val colorPane = Pane().apply {
        styleClass.add("tree-color")
        minWidth = 4.0
        prefWidth = 4.0
        managedProperty().bind(visibleProperty())
    }
    private val idLabel = Label().apply { styleClass.add("tree-id") }
    private val groupIcon = SVGicon().apply { styleClass.add("tree-group-icon") }
    /**
     * A minimum width of 0 lets long names shrink instead of pushing the icons out.
     */
    private val nameLabel = Label().apply { styleClass.add("tree-name"); minWidth = 0.0 }
    private val userCountLabel = Label().apply { styleClass.add("tree-user-count") }
    private val speakerLabel = Label().apply {
        styleClass.add("tree-speaker")
        managedProperty().bind(visibleProperty())
    }
    private val crossLabel = Label().apply {
        styleClass.add("tree-cross")
        managedProperty().bind(visibleProperty())
    }
    /**
     * Grows to push the cross label and the state icons to the right end.
     */
    private val spacer = Pane().apply { HBox.setHgrow(this, Priority.ALWAYS) }
    val dontShowOnMapIcon = icon("tree_not_on_map_icon", "tree-state-icon")
    val cantListenIcon = icon("tree_cant_listen_icon", "tree-state-icon")
    val cantSpeakIcon = icon("tree_cant_speak_icon", "tree-state-icon")
    private val cryptIcon = icon("tree_crypt_icon", "tree-state-icon")
    private val callQueueIcon = icon("tree_call_queue_icon", "tree-state-icon")

    init {
        styleClass.add("channel-tree-row")
        alignment = Pos.CENTER_LEFT
        // The child order is the visual order from left to right.
        children.addAll(arrowIcon, colorPane, idLabel, groupIcon, nameLabel, userCountLabel, speakerLabel,
            spacer, crossLabel, cryptIcon, callQueueIcon, dontShowOnMapIcon, cantListenIcon, cantSpeakIcon)
        // Does nothing for an item whose isEmpty is true, whose arrow parentLChanged hides.
        // Consuming the event keeps the row's click handler from also firing.
        arrowIcon.setOnMouseClicked { e ->
            currentChannelItem?.takeIf { !it.isEmpty }?.let { it.collapsed.set(!it.collapsed.get()) }
            e.consume()
        }
        setOnMouseClicked { e ->
            val ci = currentChannelItem
            // Only a single primary click acts, so the second click of a double click (clickCount
            // 2) is ignored.
            if (ci != null && e.button == MouseButton.PRIMARY && e.clickCount == 1) tree.onChannelClick(ci.channel)
        }
        setOnContextMenuRequested { e ->
            currentChannelItem?.let { tree.contextMenuFactory(it.channel)?.show(this, e.screenX, e.screenY) }
            e.consume()
        }
    }

    fun assign(ci: ChannelUserListView.ChannelItem) {
        unbind()
        currentChannelItem = ci
        bindChannel(ci)
    }

    /**
     * Clearing the item also disables the click handlers until the next assign.
     */
    fun unbind() {
        disposers.forEach { it() }
        disposers.clear()
        currentChannelItem = null
    }

    /**
     * Any item below the top level, at depth 1 or more, counts as a sub channel.
     */
    fun isSub(ci: ChannelUserListView.ChannelItem): Boolean = ci.depth > 0

    fun fillIdLabel(ch: Channel) {
        idLabel.text = ch.id.toString()
    }

    /** The channel colour (config "color", e.g. "#ff8800"); no colour hides the bar. */
    fun fillColorPane() {
        // Unlike the other fill methods, this one reads the channel from currentChannelItem, so it
        // must run after assign has set it. The colour string goes into the inline CSS as given.
        val color = currentChannelItem?.channel?.color
        colorPane.isVisible = !color.isNullOrBlank()
        colorPane.style = if (color.isNullOrBlank()) "" else "-fx-background-color: $color;"
    }

    fun fillName(ch: Channel) {
        nameLabel.text = ch.name
        // The search check runs again because a match depends on the name as well as the search
        // text.
        f.invalidated(findStr)
    }

    /**
     * The ...LChanged methods only redo their matching fill.
     */
    fun nameLChanged(ch: Channel) = fillName(ch)

    fun fillUserCount(ch: Channel) {
        // A count of 0 or less shows nothing; a count of 3 shows "(3)".
        userCountLabel.text = if (ch.userCount > 0) "(${ch.userCount})" else ""
    }

    fun usCountLChanged(ch: Channel) = fillUserCount(ch)

    fun fillSpeakerName(name: String?) {
        speakerLabel.text = name
        // A null or blank name hides the label and removes its space.
        speakerLabel.isVisible = !name.isNullOrBlank()
    }

    fun talkLCurrent(ci: ChannelUserListView.ChannelItem) = fillSpeakerName(ci.channel.talkingUserName)

    fun talkLReset() = fillSpeakerName(null)

    /**
     * Returns the acceptance object as well, so a caller can listen to its property. The icon
     * itself shows the flag's value at this moment only.
     */
    fun fillCallQueueAccepted(ch: Channel): CallQueueChannelAcceptance {
        val acceptance = CallQueueChannelAcceptance.of(ch.id)
        callQueueIcon.isVisible = acceptance.isAcceptStaticCallRequestProperty().get()
        return acceptance
    }

    fun aStaticCallReqLChanged(ch: Channel) {
        fillCallQueueAccepted(ch)
    }

    /** Marks the row as the current channel, muted or listened to. */
    fun statusLChanged(ch: Channel) {
        // The three pseudo-classes are independent, so a channel can be current, muted and
        // listening at once and the stylesheet decides the look.
        pseudoClassStateChanged(PSEUDO_CURRENT, ch.isCurrent)
        pseudoClassStateChanged(PSEUDO_MUTED, ch.isMuted)
        pseudoClassStateChanged(PSEUDO_LISTENING, ch.isListening)
    }

    fun fillCrossChannel(ch: Channel) {
        crossLabel.text = ch.abbreviateCrch
        // A null or blank abbreviation hides the label.
        crossLabel.isVisible = !ch.abbreviateCrch.isNullOrBlank()
    }

    fun crossLChanged(ch: Channel) = fillCrossChannel(ch)

    fun fillCrypt(ci: ChannelUserListView.ChannelItem) {
        // Reads the end-to-end voice state once; the icon follows later changes only through
        // cryptLChanged.
        cryptIcon.isVisible = ci.getEndToEndVoiceState().get()
    }

    fun cryptLChanged(ci: ChannelUserListView.ChannelItem) = fillCrypt(ci)

    /** Indents the row by its depth in the tree. */
    fun parentLChanged(ci: ChannelUserListView.ChannelItem) {
        // The left padding is 4 plus 16 per depth level; depth 2 gives "-fx-padding: 2 4 2 36;".
        // This replaces the row's whole inline style.
        style = "-fx-padding: 2 4 2 ${4 + ci.depth * 16};"
        pseudoClassStateChanged(PSEUDO_SUB, isSub(ci))
        // Opacity 0 keeps the arrow's space, so names stay aligned whether or not the arrow shows.
        arrowIcon.opacity = if (ci.isEmpty) 0.0 else 1.0
    }

    fun fillGroupIcon(ch: Channel) {
        // Emergency takes precedence over temporary. A channel flagged as emergency, or with an
        // "emergency" config entry of any value, gets the emergency icon even if it is temporary.
        val key = when {
            ch.isEmergency || ch.getConfig("emergency") != null -> "tree_emergency_icon"
            ch.isTemporary -> "tree_call_icon"
            else -> "tree_channel_icon"
        }
        groupIcon.setContent(Globals.SVG_BUNDLE.getString(key))
    }

    private fun icon(key: String, styleClass: String) = SVGicon(Globals.SVG_BUNDLE.getString(key)).apply {
        this.styleClass.add(styleClass)
        managedProperty().bind(visibleProperty())
    }

    /**
     * Instance fields, but getPseudoClass returns one shared PseudoClass per name, so every row
     * holds the same objects.
     */
    val PSEUDO_SUB: PseudoClass = PseudoClass.getPseudoClass("sub")
    val PSEUDO_OPENED: PseudoClass = PseudoClass.getPseudoClass("opened")
    val PSEUDO_TAIL_OF_TOP: PseudoClass = PseudoClass.getPseudoClass("tail-of-top")
    val PSEUDO_EMPTY: PseudoClass = PseudoClass.getPseudoClass("empty")

    private companion object {
        // Used only by this row's own state methods.
        val PSEUDO_FOUND: PseudoClass = PseudoClass.getPseudoClass("found")
        val PSEUDO_CURRENT: PseudoClass = PseudoClass.getPseudoClass("current")
        val PSEUDO_MUTED: PseudoClass = PseudoClass.getPseudoClass("muted")
        val PSEUDO_LISTENING: PseudoClass = PseudoClass.getPseudoClass("listening")
    }
}
