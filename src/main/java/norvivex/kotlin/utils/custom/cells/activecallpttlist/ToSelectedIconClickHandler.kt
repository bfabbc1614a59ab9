/*
 * Clears the temporary selection flag of the row's channel and consumes the click, so the row's
 * own action does not run.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Takes the selection mark off the row's call.
 */
class ToSelectedIconClickHandler(private val view: ActiveCallForPttUsListView) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        view.currentChannelItem?.isTempSelected = false
        event.consume()
    }
}
