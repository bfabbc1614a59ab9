/*
 * Shows one temporary channel as a reusable row and keeps the row in step with the channel while
 * assigned. assign first runs and clears the disposers of the previous channel. bind then fills
 * the name and state and registers listeners, recording a removal for each in disposers, so a row
 * never listens to two channels. Listener updates are launched on a JavaFX-dispatched coroutine
 * scope because channel properties may change off the JavaFX thread. The reject button and a
 * primary click act on whichever channel the row holds at click time.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.beans.InvalidationListener
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import norvivex.Globals
import norvivex.dc.MainWindowController
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexButton
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon
import norvivex.model.Channel
import norvivex.plugins.channel.ChannelPlugin

/**
 * The row of an active call (a temporary channel): call icon, name, listening and muted icons and a
 * button that ends the call. A click on the row joins the call. assign ties the row to a channel
 * (null frees it); the listeners of the previous channel are removed first.
 */
open class ActiveCallForPttUsListView : HBox(6.0) {

    /**
     * SupervisorJob keeps one failing update from cancelling the scope's later updates.
     */
    val uiScopeFX = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)
    /**
     * Removal actions for the current channel's listeners. The list is public, so overrides of
     * bind can add their own.
     */
    val disposers = ArrayList<() -> Unit>()
    var currentChannelItem: Channel? = null
        private set

    /**
     * A minimum width of 0 lets the name shrink and truncate instead of pushing the icons out.
     */
    val labelName = Label().apply {
        styleClass.add("call-name")
        minWidth = 0.0
        HBox.setHgrow(this, Priority.ALWAYS)
    }
    val callIcon = icon("tree_call_icon", "icon-call")
    val activeStateIcon = icon("call_listening_icon", "icon-active-state")
    val muteIcon = icon("call_muted_icon", "icon-muted")
    val but = NorvivexButton("", Globals.SVG_BUNDLE.getString("icon_reject_call")).apply {
        styleClass.add("user-action-button")
        // If getInstance returns null, the click does nothing.
        setOnAction { currentChannelItem?.let { MainWindowController.getInstance()?.releaseChannel(it) } }
    }

    init {
        styleClass.add("active-call-for-ptt-us-list-view")
        alignment = Pos.CENTER_LEFT
        children.addAll(callIcon, labelName, activeStateIcon, muteIcon, but)
        setOnMouseClicked { e ->
            val channel = currentChannelItem
            if (channel != null && e.button == MouseButton.PRIMARY) {
                // Only a primary click joins, and if the plugin lookup returns null nothing
                // happens.
                Globals.SERVICE.pluginManager.getPlugin(ChannelPlugin::class.java)?.joinChannelIfPossible(channel.id)
            }
        }
    }

    open fun assign(item: Channel?) {
        disposers.forEach { it() }
        disposers.clear()
        currentChannelItem = item
        if (item != null) bind(item)
    }

    open fun bind(ch: Channel) {
        fillName(ch)
        fillListenStatus(ch)
        // The listener fires on invalidation and only launches a redraw on the JavaFX thread,
        // which reads the channel again and so shows the latest name.
        val nameL = InvalidationListener { uiScopeFX.launch { fillName(ch) } }
        ch.nameProperty().addListener(nameL)
        disposers.add { ch.nameProperty().removeListener(nameL) }
        // One listener serves both muted and listening because both feed fillListenStatus, but
        // each property needs its own disposer.
        val stateL = InvalidationListener { uiScopeFX.launch { fillListenStatus(ch) } }
        ch.mutedProperty().addListener(stateL)
        ch.listeningProperty().addListener(stateL)
        disposers.add { ch.mutedProperty().removeListener(stateL) }
        disposers.add { ch.listeningProperty().removeListener(stateL) }
    }

    open fun fillName(c: Channel) {
        labelName.text = c.name
    }

    /**
     * Muted takes precedence: a channel that is both muted and listening shows only the mute icon.
     */
    open fun fillListenStatus(c: Channel) {
        muteIcon.isVisible = c.isMuted
        activeStateIcon.isVisible = !c.isMuted && c.isListening
    }

    /**
     * Hidden icons are unmanaged and take no layout space.
     */
    private fun icon(key: String, styleClass: String) = SVGicon(Globals.SVG_BUNDLE.getString(key)).apply {
        this.styleClass.add(styleClass)
        managedProperty().bind(visibleProperty())
    }
}
