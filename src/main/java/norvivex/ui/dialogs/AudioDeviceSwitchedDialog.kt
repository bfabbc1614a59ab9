/*
 * Builds a one-label dialog whose text key depends on which output became active. It also starts a
 * timer that asks the dialog service to close the dialog by name after two seconds.
 */
package norvivex.ui.dialogs

import javafx.animation.PauseTransition
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.util.Duration
import norvivex.Globals

/**
 * Tells which audio output is active after a device switch, then closes itself.
 *
 * @param switchedToAlternate true when the alternate output (handset) is now active, false for
 * the primary output (headset)
 */
class AudioDeviceSwitchedDialog(switchedToAlternate: Boolean) : VBox() {

    init {
        id = "audioDeviceSwitchedDialog"
        styleClass.add("audio-device-switched-dialog")
        alignment = Pos.CENTER

        val key = if (switchedToAlternate) "audio_switched_alternate" else "audio_switched_primary"
        children.add(Label(Globals.mBundle.getString(key)))

        // Nothing keeps a reference to this transition, so it cannot be stopped and always runs
        // its full time.
        PauseTransition(SHOW_TIME).apply {
            // A newer switch replaces this dialog; only a dialog still shown closes the name.
            setOnFinished {
                if (scene != null) Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames.SWITCH_AUDIO_SOURCE)
            }
            play()
        }
    }

    private companion object {
        val SHOW_TIME: Duration = Duration.seconds(2.0)
    }
}
