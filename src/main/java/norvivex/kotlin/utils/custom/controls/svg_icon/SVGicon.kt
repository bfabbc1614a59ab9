/*
 * A Region whose shape is the SVG path, so the CSS background paints the icon and the region
 * scales the path to its size. Min, pref and max sizes are all the same, so layouts can't stretch
 * or shrink it.
 */
package norvivex.kotlin.utils.custom.controls.svg_icon

import javafx.scene.control.Tooltip
import javafx.scene.layout.Region
import javafx.scene.shape.SVGPath

/**
 * An icon drawn from SVG path data. The shape is filled with the region's background colour
 * (style class "svg-icon"); without an explicit size it takes the size of the path.
 */
open class SVGicon @JvmOverloads constructor(content: String = "") : Region() {

    private var path = SVGPath()
    /**
     * A negative size means the path's own bounds are used; setSize(16) with 2-pixel insets gives
     * 20 by 20.
     */
    private var size = -1.0

    init {
        styleClass.add("svg-icon")
        setContent(content)
    }

    fun setContent(content: String?) {
        // A fresh SVGPath is made each time, and null content is treated as empty.
        path = SVGPath().apply { this.content = content ?: "" }
        shape = path
        requestLayout()
    }

    /** Square size in pixels; the path is scaled to fit. */
    fun setSize(size: Int) {
        this.size = size.toDouble()
        requestLayout()
    }

    fun setTooltip(tooltip: Tooltip) {
        Tooltip.install(this, tooltip)
    }

    override fun computePrefWidth(height: Double): Double =
        insets.left + insets.right + if (size >= 0) size else path.layoutBounds.width

    override fun computePrefHeight(width: Double): Double =
        insets.top + insets.bottom + if (size >= 0) size else path.layoutBounds.height

    override fun computeMinWidth(height: Double): Double = computePrefWidth(height)

    override fun computeMinHeight(width: Double): Double = computePrefHeight(width)

    override fun computeMaxWidth(height: Double): Double = computePrefWidth(height)

    override fun computeMaxHeight(width: Double): Double = computePrefHeight(width)
}
