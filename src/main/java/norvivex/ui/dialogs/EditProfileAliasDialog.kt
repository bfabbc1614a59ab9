/*
 * Builds a small JavaFX panel that asks for a new profile alias. It shows a localized prompt
 * naming the current alias, a text field, and a centered row of save and cancel buttons. Save
 * passes the trimmed field text to onEdit, and cancel fires onClose. The panel does no validation
 * or removal of its own.
 */
package norvivex.ui.dialogs

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import norvivex.Globals
import norvivex.dc.common.Callback
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexButton

class EditProfileAliasDialog(alias: String,
                             private var onEdit: ((String) -> Unit)? = null,
                             private var onClose: Callback? = null) : VBox() {

    private var alias: String = ""

    init {
        this.alias = alias
        id = "editProfileAlias"
        styleClass.add("edit-profilealias-dialog")

        // The bundle string is a format pattern, and the current alias is substituted into it.
        val label = Label(String.format(Globals.mBundle.getString("login_new_alias"), this.alias))

        val textField = TextField()

        val okBt = NorvivexButton(Globals.mBundle.getString("profile_save")).apply {
            setOnAction {
                // Trimming turns "  Bob " into "Bob". A blank field is still passed on as "", and
                // nothing happens when onEdit is null.
                onEdit?.invoke(textField.text.trim())
            }
            styleClass.add("save-but")
        }

        val canBt = NorvivexButton(Globals.mBundle.getString("profile_cancel")).apply {
            setOnAction {
                onClose?.call()
            }
            styleClass.add("close-but")
        }

        val box = HBox(okBt, canBt).apply {
            styleClass.add("but-box")
            alignment = Pos.CENTER
            spacing = 6.0
        }

        // The order of addition sets the vertical layout: prompt, then field, then buttons.
        children.addAll(label, textField, box)
    }
}
