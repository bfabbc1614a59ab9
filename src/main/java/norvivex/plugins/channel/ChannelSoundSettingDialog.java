/*
 * Builds the channel sound dialog from the channel plugin's stored entry and lists the output
 * devices found through Java Sound. On Save it checks the shortcuts before asking the plugin to
 * store the choice. The Save button's event filter calls save and consumes the action when save
 * returns a message, so the dialog closes only after a successful store; Cancel closes without
 * storing. The localised default-device label is the combo's first item and is sent as null.
 */
package norvivex.plugins.channel;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.model.Channel;

/**
 * Non-modal dialog of a channel's sound settings: the output device its voice plays on, its volume
 * and the keys that turn its volume up and down. A shortcut field takes the key pressed in it
 * (stored as KeyCode.getName()); Backspace or Delete clears it. The default device drops the stored
 * settings.
 */
public class ChannelSoundSettingDialog extends Dialog<ButtonType> {

    private final Channel channel;
    /**
     * Looked up once at construction, and every read and write of the settings goes through it.
     */
    private final ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
    private final ComboBox<String> deviceCombo = new ComboBox<>();
    /**
     * Starts at the default volume, which stays for channels without a stored entry.
     */
    private final Slider volumeSlider = new Slider(0, 100, ChannelService.DEFAULT_VOLUME);
    /**
     * Built by shortcutField during field setup, so the key handling is in place before the
     * constructor body runs.
     */
    private final TextField volumeUpField = shortcutField("channelSoundVolumeUp");
    private final TextField volumeDownField = shortcutField("channelSoundVolumeDown");
    private final Label errorLabel = new Label();

    public ChannelSoundSettingDialog(Channel channel) {
        this.channel = channel;
        setTitle(String.format(Globals.getLocalisedString("channel_sound_title"), channel.getName()));
        getDialogPane().getStylesheets().add(getClass().getResource("/css/NorvivexTheme.css").toExternalForm());

        String defaultDevice = Globals.getLocalisedString("audio_device_default");
        deviceCombo.setId("channelSoundDevice");
        deviceCombo.getItems().add(defaultDevice);
        deviceCombo.getItems().addAll(outputDevices());
        deviceCombo.setPrefWidth(350);
        volumeSlider.setId("channelSoundVolume");
        Label volumeLabel = new Label();
        // Bound to the slider, so a value of 42.6 shows as "43%".
        volumeLabel.textProperty().bind(volumeSlider.valueProperty().asString("%.0f%%"));

        ChannelSoundSettingRepository.ChannelDeviceEntry entry = channelPlugin.getChannelSoundEntry(channel.getId());
        if (entry != null) {
            if (!deviceCombo.getItems().contains(entry.getDeviceName())) {
                // A stored device that is not present now stays selected, so it is kept on save.
                deviceCombo.getItems().add(entry.getDeviceName());
            }
            // Selecting by name picks the stored device, including one that was just added.
            deviceCombo.getSelectionModel().select(entry.getDeviceName());
            volumeSlider.setValue(entry.getVolumeLevel());
            volumeUpField.setText(entry.getVolumeUp());
            volumeDownField.setText(entry.getVolumeDown());
        } else {
            // No stored entry gives the default device, the default volume and empty shortcuts.
            deviceCombo.getSelectionModel().selectFirst();
        }

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(20));
        grid.addRow(0, new Label(Globals.getLocalisedString("channel_sound_device")), deviceCombo);
        grid.addRow(1, new Label(Globals.getLocalisedString("channel_sound_volume")), volumeSlider, volumeLabel);
        grid.addRow(2, new Label(Globals.getLocalisedString("channel_sound_volume_up")), volumeUpField);
        grid.addRow(3, new Label(Globals.getLocalisedString("channel_sound_volume_down")), volumeDownField);
        grid.add(errorLabel, 0, 4, 3, 1);
        errorLabel.setId("channelSoundError");
        getDialogPane().setContent(grid);

        ButtonType save = new ButtonType(Globals.getLocalisedString("save"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(Globals.getLocalisedString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(save, cancel);
        // A refused or failed save keeps the dialog open with its reason.
        getDialogPane().lookupButton(save).addEventFilter(ActionEvent.ACTION, event -> {
            // Runs before the dialog handles the button, so consuming the event keeps the dialog
            // open.
            String error = save(defaultDevice);
            if (error != null) {
                errorLabel.setText(error);
                event.consume();
            }
        });
    }

    /**
     * Stores the choices; null when done, else the reason why not.
     */
    private String save(String defaultDevice) {
        // Blank fields mean no shortcut and become null, so two empty fields are not treated as
        // the same key.
        String volumeUp = StringUtils.defaultIfBlank(volumeUpField.getText(), null);
        String volumeDown = StringUtils.defaultIfBlank(volumeDownField.getText(), null);
        // One key cannot turn the same channel both up and down.
        if (volumeUp != null && volumeUp.equals(volumeDown)) {
            return String.format(Globals.getLocalisedString("shortcut_used_twice"), volumeUp);
        }
        ChannelSoundSettingRepository.ChannelDeviceEntry entry = channelPlugin.getChannelSoundEntry(channel.getId());
        for (String shortcut : new String[]{volumeUp, volumeDown}) {
            // The channel's own stored shortcuts are free for it.
            boolean own = entry != null && (StringUtils.equals(shortcut, entry.getVolumeUp()) || StringUtils.equals(shortcut, entry.getVolumeDown()));
            if (shortcut != null && !own && channelPlugin.shortcutVolumeAlreadyExists(shortcut)) {
                return String.format(Globals.getLocalisedString("channel_sound_shortcut_taken"), shortcut);
            }
        }
        String device = deviceCombo.getSelectionModel().getSelectedItem();
        boolean saved = channelPlugin.saveChannelSoundSetting(channel.getId(),
                defaultDevice.equals(device) ? null : device, (int) Math.round(volumeSlider.getValue()), volumeUp, volumeDown);
        // The plugin reported that nothing was stored, so the dialog shows why and stays open.
        return saved ? null : Globals.getLocalisedString("channel_sound_not_saved");
    }

    private static TextField shortcutField(String id) {
        TextField field = new TextField();
        field.setId(id);
        // Not editable, so typing cannot add text; the key handler sets the whole value.
        field.setEditable(false);
        field.setOnKeyPressed(event -> {
            KeyCode code = event.getCode();
            // Pressing F5 stores "F5". The event is consumed, so the key does nothing else in the
            // dialog.
            field.setText(code == KeyCode.BACK_SPACE || code == KeyCode.DELETE ? "" : code.getName());
            event.consume();
        });
        return field;
    }

    /**
     * The devices the audio engine can play a channel on: mixers whose first line is a
     * SourceDataLine.
     */
    private static List<String> outputDevices() {
        List<String> result = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                Line.Info[] lines = AudioSystem.getMixer(info).getSourceLineInfo();
                // Only the first source line is checked, and a mixer without source lines is
                // skipped.
                if (lines.length >= 1 && lines[0].getLineClass().equals(SourceDataLine.class)) {
                    result.add(info.getName());
                }
            } catch (Exception ignored) {
                // skip unavailable mixers
            }
        }
        return result;
    }
}
