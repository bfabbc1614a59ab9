/*
 * Sets the temporary selection flag on the row's current channel, if any, and consumes the click
 * so the row's own click action does not run.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Marks the row's call as selected (for the calls panel's drop, merge and park buttons).
 */
class ToSelectIconClickHandler(private val view: ActiveCallForPttUsListView) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        view.currentChannelItem?.isTempSelected = true
        event.consume()
    }
}
