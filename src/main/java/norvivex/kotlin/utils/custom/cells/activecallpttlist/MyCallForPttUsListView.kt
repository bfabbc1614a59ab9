/*
 * A list cell view for the user's own calls that replaces the parent class's children with its own
 * layout: select icons, call icon, a name-and-duration column, active-state icon, parking label
 * and button. fillName builds the label text and, for a positive create time, starts a one-second
 * Timeline that rewrites the duration through updateDuration. assign stops that timer and hides
 * the duration before handing the channel to the superclass. fillListenStatus sets the visibility
 * of the parking, mute and active icons and the "muted" pseudo-class. bind tracks the channel's
 * temp-selected flag through a listener that a registered disposer later removes.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.beans.InvalidationListener
import javafx.scene.Cursor
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.control.Label
import javafx.css.PseudoClass
import javafx.util.Duration
import kotlinx.coroutines.launch
import norvivex.Globals
import norvivex.dc.common.ApplicationTypeUtil
import norvivex.kotlin.formatDuration
import norvivex.kotlin.formatMillisToTime
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon
import norvivex.model.Channel
import norvivex.plugins.permission.PermissionPlugin
import norvivex.plugins.phone_book.PhoneBookCallName

class MyCallForPttUsListView : ActiveCallForPttUsListView() {

    private val PSEUDO_MUTID = PseudoClass.getPseudoClass("muted")
    private val PSEUDO_SELECTED = PseudoClass.getPseudoClass("selected")

    /**
     * Zero means no create time is known, so updateDuration leaves the label unchanged.
     */
    private var createdAtMillis: Long = 0L
    /**
     * Repeats every second indefinitely; it is started only in fillName and stopped only in
     * assign.
     */
    private val timer = Timeline(
        KeyFrame(Duration.seconds(1.0), {
            updateDuration()
        })
    ).apply {
        cycleCount = Timeline.INDEFINITE
    }

    private var toSelectIcon = SVGicon(Globals.SVG_BUNDLE.getString("icon_empty_rect_to_select")).apply {
        styleClass.addAll("empty-select-rect","icon-call")
        // Binding managed to visible keeps a hidden icon from taking layout space.
        managedProperty().bind(visibleProperty())
        cursor = Cursor.HAND
        onMouseClicked = ToSelectIconClickHandler(this@MyCallForPttUsListView)
    }
    private var toSelectedIcon = SVGicon(Globals.SVG_BUNDLE.getString("icon_selected_rect_to_select")).apply {
        styleClass.addAll("selected-select-rect","icon-call")
        managedProperty().bind(visibleProperty())
        cursor = Cursor.HAND
        onMouseClicked = ToSelectedIconClickHandler(this@MyCallForPttUsListView)
    }
    private val center = VBox().apply {
        styleClass.add("center")
        HBox.setHgrow(this, Priority.ALWAYS)
    }
    private val duration = Label("00:00").apply {
        styleClass.add("duration")
        managedProperty().bind(visibleProperty())
    }

    private val parking = Label("P").apply {
        styleClass.add("parking")
        managedProperty().bind(visibleProperty())
        isVisible = true
        setOnMouseClicked(ParkingClickHandler(this@MyCallForPttUsListView))
    }

    init {
        styleClass.add("my-call-for-ptt-us-list-view")
        // Removes whatever the superclass added, so only the nodes listed below are shown, in this
        // order.
        children.clear()
        center.children.addAll(labelName, duration)
        children.addAll(toSelectedIcon, toSelectIcon, callIcon,
            center, activeStateIcon, parking, but)
    }

    override fun fillName(c: Channel) {
        // The phone-book label wins; otherwise a blank name template gives "itcs-call" for route
        // ITCS calls or the channel name, and a non-blank template gives the channel name.
        var pseudoName = PhoneBookCallName.labelFor(c)
            ?: (if (c.nameTemplate.isNullOrBlank())
                (if (c.isRouteITCSCall) "itcs-call" else c.name)
            else c.name)

        if(!c.creatorName.isNullOrBlank()){
            pseudoName += " / " + c.creatorName
        }

        // Calling updateDuration before playFromStart fills the label at once instead of after the
        // first one-second tick.
        if (c.createTime > 0) {
            val time = formatMillisToTime(c.createTime)
            pseudoName += " / $time"
            createdAtMillis = c.createTime
            updateDuration()
            timer.playFromStart()
        }

        labelName.text = pseudoName
        labelName.tooltip = Tooltip(pseudoName)
    }

    override fun fillListenStatus(c: Channel) {
        if (!c.hasVideoData()) {
            muteIcon.isVisible = false
            // Without video, parking is shown when no permission check applies or listen
            // permission is granted.
            parking.isVisible = !needCheckPermission() || hasListenPermission()
        } else {
            parking.isVisible = false
            if (c.isMuted) muteIcon.isVisible = true
            else muteIcon.isVisible = false
        }

        // A muted channel always hides the active icon; otherwise the icon follows isListening.
        if (!c.isMuted) {
            pseudoClassStateChanged(PSEUDO_MUTID, false)
            activeStateIcon.isVisible = c.isListening
        } else {
            activeStateIcon.isVisible = false
            pseudoClassStateChanged(PSEUDO_MUTID, true)
        }
    }

    private fun updateDuration() {
        if (createdAtMillis == 0L) return
        val now = System.currentTimeMillis()
        val duration = now - createdAtMillis
        // A create time later than the local clock would give a negative span, so "00:00" is shown
        // instead.
        if (duration < 0) {
            this.duration.text = "00:00"
            this.duration.isVisible = true
            return
        }
        val durationTxt = formatDuration(duration)

        // Appends " | " and the connection name, e.g. the duration followed by " | link1".
        val crossServerConnectionName = (if (currentChannelItem?.crossServerConnectionName != null) {
            " | ${currentChannelItem?.crossServerConnectionName}"
        } else {
            ""
        })

        this.duration.text = durationTxt + crossServerConnectionName
        this.duration.isVisible = true
    }

    override fun assign(item: Channel?) {
        // Stopping first keeps ticks from the previous channel off a reused cell; the duration
        // stays hidden until updateDuration runs again.
        timer.stop()
        duration.isVisible = false
        super.assign(item)
    }

    private fun hasListenPermission(): Boolean {
        val permissionPlugin = Globals.SERVICE.pluginManager.getPlugin(PermissionPlugin::class.java)
        // Returns false when the plugin or the current channel item is missing.
        if (permissionPlugin != null && currentChannelItem != null) {
            return permissionPlugin.canListen(currentChannelItem!!.id)
        }
        return false
    }

    private fun needCheckPermission(): Boolean {
        val tr = ApplicationTypeUtil.isTRPro()
        return !tr
    }

    override fun bind(ch: Channel) {
        super.bind(ch)

        // Applies the current flag now, because the listener only fires on later changes.
        fillTempSelected(ch)

        // Refreshes through uiScopeFX, and the disposer removes the listener so a former channel
        // no longer restyles this cell.
        val tempSelectedL = InvalidationListener { uiScopeFX.launch { fillTempSelected(ch) } }
        ch.tempSelectedProperty().addListener(tempSelectedL)
        disposers.add { ch.tempSelectedProperty().removeListener(tempSelectedL) }
    }

    fun fillTempSelected(c: Channel) {
        pseudoClassStateChanged(PSEUDO_SELECTED, c.tempSelectedProperty().get())
    }
}
