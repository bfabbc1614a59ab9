/*
 * A Popup whose scene root gets the popup stylesheet at construction; the !! throws if that
 * resource is missing.
 */
package norvivex.kotlin.utils.custom.controls.popup

import javafx.stage.Popup
import norvivex.Globals

/**
 * A popup with the popup styles of the custom controls. Showing it copies the owner scene's
 * stylesheets (the theme) to its scene, so these styles sit on its root node.
 */
open class PopUpNorvivex : Popup() {
    init {
        scene.root.stylesheets.add(Globals::class.java.getResource("/css/components/popup.css")!!.toExternalForm())
    }
}
