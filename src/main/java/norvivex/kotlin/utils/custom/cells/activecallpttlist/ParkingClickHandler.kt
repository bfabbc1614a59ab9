/*
 * Toggles the muted state of the row's current channel, does nothing if there is none, and
 * consumes the click.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Parks the row's call (mutes it) or takes it out of parking.
 */
class ParkingClickHandler(private val view: ActiveCallForPttUsListView) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        view.currentChannelItem?.let { it.setMuted(!it.isMuted, false) }
        event.consume()
    }
}
