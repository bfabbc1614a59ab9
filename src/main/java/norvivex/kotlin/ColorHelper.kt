/*
 * Keeps a singleton Region that can sit in the main scene carrying the "color-helper" style class.
 */
package norvivex.kotlin

import javafx.scene.Node
import javafx.scene.layout.Region

/**
 * Holds a hidden node that lives in the main scene, so the theme's looked-up colours resolve for
 * it while no other view is showing.
 */
object ColorHelper {
    val node: Node = Region().apply {
        styleClass.add("color-helper")
        isVisible = false
        // An unmanaged node takes no layout space, and because it is also invisible and
        // mouse-transparent it cannot be seen or clicked.
        isManaged = false
        isMouseTransparent = true
    }
}
