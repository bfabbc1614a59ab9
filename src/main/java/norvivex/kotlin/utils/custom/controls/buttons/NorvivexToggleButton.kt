/*
 * A ToggleButton whose style class, starting state and icon are set at construction, and which can
 * refuse to be unselected by the user.
 */
package norvivex.kotlin.utils.custom.controls.buttons

import javafx.scene.control.ToggleButton
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon

/**
 * The application's toggle button: text and an optional SVG icon.
 *
 * @param selected     initial state
 * @param deselectable whether pressing a selected button unselects it; if not, it stays selected
 *                     until unselected in code
 */
open class NorvivexToggleButton(
    selected: Boolean,
    private val deselectable: Boolean,
    text: String,
    svg: String
) : ToggleButton(text) {

    init {
        styleClass.add("norvivex-toggle-button")
        isSelected = selected
        if (svg.isNotBlank()) {
            graphic = SVGicon(svg).apply { styleClass.add("button-icon") }
        }
    }

    override fun fire() {
        // Clicks and keys go through fire, so skipping it on a selected button that isn't
        // deselectable also sends no action event. setSelected from code still works.
        if (deselectable || !isSelected) {
            super.fire()
        }
    }
}
