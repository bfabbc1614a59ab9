/*
 * Builds a wrapped message, at most 420 px wide, above an OK button.
 */
package norvivex.ui.dialogs

import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import norvivex.Globals

/**
 * A message with an OK button; the button calls onClose, which closes the dialog.
 */
class InformationDialog(message: String, onClose: () -> Unit) : VBox(12.0) {

    init {
        styleClass.add("information-dialog")
        alignment = Pos.CENTER
        val text = Label(message).apply { isWrapText = true; maxWidth = 420.0 }
        val ok = Button(Globals.mBundle.getString("ok")).apply {
            // As the default button, it also fires on Enter, so the dialog can be dismissed from
            // the keyboard.
            isDefaultButton = true
            setOnAction { onClose() }
        }
        children.addAll(text, ok)
    }
}
