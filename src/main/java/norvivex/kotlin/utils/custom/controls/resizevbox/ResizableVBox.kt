/*
 * Provides a VBox whose height the user can drag from a thin transparent grip along its top edge.
 * A mouse press records the start point and computes the upper bound from the optional max-height
 * supplier. Each drag pins min, max and pref height to one clamped value. A looping Timeline,
 * restarted whenever a watched height property changes, shrinks the box if it has grown past the
 * currently available height.
 */
package norvivex.kotlin.utils.custom.controls.resizevbox

import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.beans.property.ReadOnlyDoubleProperty
import javafx.beans.value.ChangeListener
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.util.Duration

class ResizableVBox : VBox {
  private val gripHeight = 6.0
  private val grip = Pane()
  private var dragStartY = 0.0
  private var startHeight = 0.0
  /**
   * Margin subtracted from the supplier's height to get the largest allowed box height.
   */
  private val deltaHeight = 80.0
  private var maxAvailableHeight = 250.0
  private var maxHeightConsumer: (() -> Double)? = null
  private val timer: Timeline

  constructor() : super() {
    // A cycleCount of -1 is Timeline.INDEFINITE, so once started, updateHeight runs every 8 ms.
    timer = Timeline(KeyFrame(Duration.millis(8.0), { updateHeight() })).apply { cycleCount = -1 }
    initResizable()
  }

  constructor(spacing: Double) : super(spacing) {
    timer = Timeline(KeyFrame(Duration.millis(8.0), { updateHeight() })).apply { cycleCount = -1 }
    initResizable()
  }

  constructor(vararg children: Node) : super(*children) {
    timer = Timeline(KeyFrame(Duration.millis(8.0), { updateHeight() })).apply { cycleCount = -1 }
    initResizable()
  }

  constructor(spacing: Double, vararg children: Node) : super(spacing, *children) {
    timer = Timeline(KeyFrame(Duration.millis(8.0), { updateHeight() })).apply { cycleCount = -1 }
    initResizable()
  }

  fun setMaxHeightConsumer(consumer: () -> Double) {
    maxHeightConsumer = consumer
  }

  private fun initResizable() {
    grip.prefHeight = gripHeight
    grip.maxHeight = gripHeight
    grip.minHeight = gripHeight
    grip.style = "-fx-background-color: transparent;"
    grip.cursor = Cursor.S_RESIZE
    // Shifting the grip up by its own height puts it just above the box's top edge.
    grip.translateY = -6.0
    children.add(grip)
    grip.addEventFilter(MouseEvent.MOUSE_PRESSED) { e ->
      maxHeightConsumer?.let {
        // For example, a supplier returning 600 gives an upper bound of 520; without a supplier
        // the bound is 250.
        maxAvailableHeight = it() - deltaHeight
      } ?: run { maxAvailableHeight = 250.0 }
      dragStartY = e.screenY
      startHeight = height
      e.consume()
    }
    grip.addEventFilter(MouseEvent.MOUSE_DRAGGED) { e ->
      val delta = e.screenY - dragStartY
      // Dragging upward lowers screenY, so the box grows. From a start of 300, dragging up 50
      // gives 350. The upper bound is applied last, so a bound below 250 wins over the 250 floor.
      var newHeight = startHeight - delta
      if (newHeight < 250.0) newHeight = 250.0
      if (newHeight > maxAvailableHeight) newHeight = maxAvailableHeight
      maxHeight = newHeight
      minHeight = newHeight
      prefHeight = newHeight
      e.consume()
    }
  }

  private fun updateHeight() {
    // This needs setMaxHeightConsumer to have been called before the watched property changes.
    val p = maxHeightConsumer!!() - deltaHeight
    if (height > p) {
      maxHeight = p
      minHeight = p
      prefHeight = p
    }
  }

  fun setTargetPropertyHeight(pr: ReadOnlyDoubleProperty) {
    pr.addListener(ChangeListener { _, _, _ -> timer.playFromStart() })
  }

  override fun layoutChildren() {
    super.layoutChildren()
    val w = width
    val h = height
    // The grip is also a VBox child, so super lays it out in sequence first; this call moves it
    // back to the top at full width.
    grip.resizeRelocate(0.0, 0.0, w, gripHeight)
  }
}
