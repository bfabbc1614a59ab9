/*
 * Provides a popup entrance that fades the popup's root in with a brief overshoot in scale.
 */
package norvivex.kotlin.utils.custom.animator

import javafx.animation.Interpolator
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.scene.Node
import javafx.stage.PopupWindow
import javafx.util.Duration

/**
 * Small animations of the custom controls.
 */
object AnimationHelpers {

    /**
     * Shows the popup at (x, y) on the screen, owned by the anchor, and lets its root fade in with
     * a short bounce of the scale; onDone runs when the animation ends.
     */
    fun bounceInShow(popup: PopupWindow, root: Node, anchor: Node, x: Double, y: Double, onDone: () -> Unit) {
        // The start values are set before show, so the first frame already matches the first key
        // frame and the root never flashes at full size.
        root.opacity = 0.0
        root.scaleX = 0.9
        root.scaleY = 0.9
        popup.show(anchor, x, y)
        // From 0 to 140 ms the opacity rises from 0 to 1 and the scale from 0.9 to 1.03. From 140
        // to 220 ms the scale eases back to 1.0 while the opacity stays at 1.
        Timeline(
            KeyFrame(Duration.ZERO,
                KeyValue(root.opacityProperty(), 0.0),
                KeyValue(root.scaleXProperty(), 0.9),
                KeyValue(root.scaleYProperty(), 0.9)),
            KeyFrame(Duration.millis(140.0),
                KeyValue(root.opacityProperty(), 1.0, Interpolator.EASE_OUT),
                KeyValue(root.scaleXProperty(), 1.03, Interpolator.EASE_OUT),
                KeyValue(root.scaleYProperty(), 1.03, Interpolator.EASE_OUT)),
            KeyFrame(Duration.millis(220.0),
                KeyValue(root.scaleXProperty(), 1.0, Interpolator.EASE_BOTH),
                KeyValue(root.scaleYProperty(), 1.0, Interpolator.EASE_BOTH)),
        ).apply {
            // onDone runs only when the timeline reaches its end, not when it is stopped.
            setOnFinished { onDone() }
            play()
        }
    }
}
