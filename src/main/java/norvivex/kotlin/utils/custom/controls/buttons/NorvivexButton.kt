/*
 * A Button that adds its style class and turns an optional SVG path into an SVGicon graphic.
 */
package norvivex.kotlin.utils.custom.controls.buttons

import javafx.scene.control.Button
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon

/**
 * The application's button: text and an optional SVG icon.
 */
open class NorvivexButton @JvmOverloads constructor(text: String = "", svg: String? = null) : Button(text) {

    init {
        styleClass.add("norvivex-button")
        setIconSVG(svg)
    }

    /** A blank path removes the icon. */
    fun setIconSVG(svg: String?) {
        // Each call builds a new SVGicon and replaces any previous graphic.
        graphic = if (svg.isNullOrBlank()) null else SVGicon(svg).apply { styleClass.add("button-icon") }
    }
}
