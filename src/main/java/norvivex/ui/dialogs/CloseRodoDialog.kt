/*
 * Builds the quit question with an Exit and a Cancel button. The dialog never closes itself, so
 * the given runnables decide what each button does to the dialog and the application.
 */
package norvivex.ui.dialogs

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import norvivex.Globals
import norvivex.dc.common.Callback
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexButton

/**
 * Asks whether to quit the application. Exit runs beforeExit (if any) and then onExit; Cancel
 * runs onCancel.
 */
class CloseRodoDialog(onCancel: Runnable,
                      onExit: Runnable,
                      beforeExit: Callback?) : VBox() {

    init {
        id = "closeRodoDialog"
        styleClass.add("close-app-dialog")
        spacing = 12.0
        alignment = Pos.CENTER

        val label = Label(Globals.mBundle.getString("close_app_question")).apply {
            isWrapText = true
        }

        val exitBt = NorvivexButton(Globals.mBundle.getString("close_app_exit")).apply {
            styleClass.add("save-but")
            setOnAction {
                // beforeExit is optional and runs first on the same thread; if it throws, onExit
                // is not reached.
                beforeExit?.call()
                onExit.run()
            }
        }

        val cancelBt = NorvivexButton(Globals.mBundle.getString("close_app_cancel")).apply {
            styleClass.add("close-but")
            // As the cancel button, it also fires on Escape while the dialog's scene has focus.
            isCancelButton = true
            setOnAction { onCancel.run() }
        }

        val box = HBox(exitBt, cancelBt).apply {
            styleClass.add("but-box")
            alignment = Pos.CENTER
            spacing = 6.0
        }

        children.addAll(label, box)
    }
}
