/*
 * Extends ProfileAvatar with an unmanaged dot drawn over the avatar. The three-argument bind sets
 * the avatar first and then the dot's colour.
 */
package norvivex.kotlin.utils.custom.controls.avatar

import javafx.geometry.Pos
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

/**
 * A profile avatar with a dot at the bottom right telling whether the user is online.
 */
class StatusAvatar : ProfileAvatar() {

    private val dot = Circle(4.0).apply {
        stroke = Color.WHITE
        strokeWidth = 1.0
        isManaged = false
    }

    init {
        styleClass.add("status-avatar")
        children.add(dot)
        StackPane.setAlignment(dot, Pos.BOTTOM_RIGHT)
    }

    fun bind(id: Int, name: String, online: Boolean) {
        bind(id, name)
        dot.fill = if (online) Color.web("#99B925") else Color.GRAY
    }

    override fun layoutChildren() {
        super.layoutChildren()
        // Placed after the parent's layout, with its centre one pixel plus its radius in from the
        // bottom-right corner: a 40-pixel avatar puts it at 35, 35.
        dot.centerX = width - dot.radius - 1
        dot.centerY = height - dot.radius - 1
    }
}
