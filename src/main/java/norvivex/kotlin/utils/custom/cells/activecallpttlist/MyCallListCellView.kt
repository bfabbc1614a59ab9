/*
 * Wraps a MyCallForPttUsListView with a merge marker in one row. assign passes the channel on to
 * the call view and sets whether the marker shows.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import norvivex.Globals
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon
import norvivex.model.Channel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A row of the calls panel: the call, preceded by a link marker when it is merged across servers
 * with the call above it; a click on the marker undoes the merge.
 */
class MyCallListCellView : HBox() {

    val logger: Logger = LoggerFactory.getLogger(MyCallListCellView::class.java.name)
    val callItem = MyCallForPttUsListView().apply { HBox.setHgrow(this, Priority.ALWAYS) }

    private val mergeMarker = SVGicon(Globals.SVG_BUNDLE.getString("merge_channels_buttons")).apply {
        styleClass.add("merge-marker")
        managedProperty().bind(visibleProperty())
        cursor = Cursor.HAND
        isVisible = false
    }

    init {
        styleClass.add("my-call-list-cell-view")
        alignment = Pos.CENTER_LEFT
        mergeMarker.onMouseClicked = MergeMarkerClickHandler(this)
        children.addAll(mergeMarker, callItem)
    }

    fun assign(channel: Channel?) {
        callItem.assign(channel)
        // A null channel hides the marker, so a reused empty cell never shows a stale one. The
        // flag is read once per assign, so a later change to isTempLinkIconShow shows only after
        // the next assign.
        mergeMarker.isVisible = channel != null && channel.isTempLinkIconShow
    }
}
