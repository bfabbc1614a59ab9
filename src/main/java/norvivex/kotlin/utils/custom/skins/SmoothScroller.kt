/*
 * A scroll filter adds each wheel delta to pending and starts an AnimationTimer. Every frame then
 * scrolls a quarter of what is left through the list's VirtualFlow, so the steps shrink until less
 * than half a pixel remains; that rest is dropped and the timer stops. With a null list, both
 * methods do nothing.
 */
package norvivex.kotlin.utils.custom.skins

import javafx.animation.AnimationTimer
import javafx.scene.control.ListView
import javafx.scene.control.skin.VirtualFlow
import javafx.scene.input.ScrollEvent
import kotlin.math.abs

/**
 * Animated mouse-wheel scrolling of a ListView: a wheel step is spread over a few frames instead
 * of jumping.
 */
class SmoothScroller(private val listView: ListView<*>?) {

    private var flow: VirtualFlow<*>? = null

    /** Pixels still to scroll; positive scrolls down. */
    private var pending = 0.0

    private val timer = object : AnimationTimer() {
        override fun handle(now: Long) {
            val target = flow
            if (target == null || abs(pending) < MIN_STEP) {
                pending = 0.0
                stop()
                return
            }
            // Starting from 40 pixels, the steps are 10, then 7.5, then 5.625, and so on; after 16
            // frames 0.4 remains and is dropped.
            val step = pending * STEP_FRACTION
            pending -= step
            target.scrollPixels(step)
        }
    }

    /** Finds the list's scrolling flow, now or once the list has its skin. */
    fun install() {
        val list = listView ?: return
        if (list.skin != null) {
            findFlow(list)
        } else {
            list.skinProperty().addListener { _, _, skin -> if (skin != null) findFlow(list) }
        }
    }

    /** Takes over the list's wheel scrolling. */
    fun enableSmoothWheel() {
        val list = listView ?: return
        list.addEventFilter(ScrollEvent.SCROLL) { event ->
            if (flow == null) findFlow(list)
            // Until the flow exists, and for events with no vertical delta, the event is left to
            // the default scrolling.
            if (flow == null || event.deltaY == 0.0) return@addEventFilter
            event.consume()
            // A positive deltaY (wheel up) makes pending negative, which scrolls up. New wheel
            // steps add to what is still left.
            pending -= event.deltaY
            timer.start()
        }
    }

    private fun findFlow(list: ListView<*>) {
        flow = list.lookup(".virtual-flow") as? VirtualFlow<*>
    }

    private companion object {
        /** Share of the pending distance scrolled each frame. */
        const val STEP_FRACTION = 0.25
        const val MIN_STEP = 0.5
    }
}
