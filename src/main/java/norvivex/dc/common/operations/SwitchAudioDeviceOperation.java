/*
 * Toggles audio output between the primary and the alternate device through the global audio
 * engine, then shows a non-blocking dialog telling which device is now active.
 */
package norvivex.dc.common.operations;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.modules.audio.AudioEngine;
import norvivex.ui.dialogs.AudioDeviceSwitchedDialog;
import norvivex.ui.dialogs.StaticDialogsNames;

/**
 * Switches between primary (headset) and alternate (handset) audio output devices.
 * Shows a visual indicator dialog when switching.
 */
public class SwitchAudioDeviceOperation implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(SwitchAudioDeviceOperation.class);
    private final boolean switchToAlternate;

    public SwitchAudioDeviceOperation(boolean switchToAlternate) {
        this.switchToAlternate = switchToAlternate;
    }

    @Override
    public void run() {
        AudioEngine engine = Globals.SERVICE.getAudioEngine();
        // Without an engine nothing is switched and no dialog is shown.
        if (engine == null) {
            logger.warn("AudioEngine not available for device switch");
            return;
        }

        // The returned flag reports the device active afterwards, true for alternate and false for
        // primary, and it drives both the log line and the dialog.
        boolean isSwitched = engine.switchAudioDeviceToAlternate(
            Globals.alternateAudioOutputFromSetting);

        logger.info("Audio device switched to {}",
            isSwitched ? "ALTERNATE (handset)" : "PRIMARY (headset)");

        // Show notification dialog
        Platform.runLater(() -> {
            // The dialog is built on the JavaFX application thread because run is not guaranteed
            // to execute there.
            Globals.DIALOGS_SERVICE.showNonBlockingDialog(
                StaticDialogsNames.SWITCH_AUDIO_SOURCE,
                null,
                new AudioDeviceSwitchedDialog(isSwitched),
                null,
                null
            );
        });
    }
}
