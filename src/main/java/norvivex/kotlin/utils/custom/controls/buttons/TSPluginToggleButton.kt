/*
 * A ToggleButton that shows either an icon or the plugin name, never both, with the name as its
 * tooltip.
 */
package norvivex.kotlin.utils.custom.controls.buttons

import javafx.scene.control.ToggleButton
import javafx.scene.control.Tooltip
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon

/**
 * The tool bar button of a plugin: its icon, or its name when it has none, and the plugin name as
 * tooltip. The weight is the plugin's tool bar weight; the tool bar orders by Plugin.getWeight.
 */
@Suppress("UNUSED_PARAMETER")
open class TSPluginToggleButton(name: String?, svg: String?, weight: Int) : ToggleButton() {

    /**
     * Delegates with no icon, so the button shows the name.
     */
    constructor(name: String?, weight: Int) : this(name, null, weight)

    init {
        styleClass.add("plugin-toggle-button")
        if (svg.isNullOrBlank()) {
            text = name
        } else {
            graphic = SVGicon(svg).apply { styleClass.add("button-icon") }
        }
        // A null or blank name gives no tooltip, and with no icon either, the button shows no
        // text.
        if (!name.isNullOrBlank()) {
            tooltip = Tooltip(name)
        }
    }
}
