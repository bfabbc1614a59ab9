/*
 * Edits the audio device choices held in one AudioSettings JSON value. The constructor parses the
 * stored JSON, falling back to an empty AudioSettings, and lists the playback and capture mixers
 * once. It then builds a combo for each device slot, and a combo plus a volume slider for each
 * OutputSoundType. onSave writes the selections onto Globals.AUDIO_VIDEO_SETTING and stores them
 * as JSON, then parses the stored text twice so that Globals and the audio engine each get a
 * separate object. The device lists are fixed when the page is built, so a device plugged in later
 * shows up only in a new presenter.
 */
package norvivex.dc.window.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.modules.audio.AudioEngine;
import norvivex.modules.multimedia.data.AudioSet;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.service.AudioVideoSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for the audio devices: the default and alternative input and output (the
 * alternative pair is what the audio-device switch swaps in), and for each kind of sound the
 * output device and its volume. Everything is stored in the AudioSettings JSON of
 * AudioVideoSettings, the same value the TIPRO page writes.
 */
public class AudioVideoSettingsPresenter implements SettingsPresenter {

    private static final Logger logger = LoggerFactory.getLogger(AudioVideoSettingsPresenter.class.getName());
    private static final Gson gson = new GsonBuilder().create();
    /**
     * Device name the audio engine resolves to the default output in a sound type's list.
     */
    private static final String DEFAULT_SOUND_OUTPUT = "Default sound output";
    /**
     * Volume used when a sound type has no saved entry or its entry has no volume level; the
     * sliders run from 0 to 100.
     */
    private static final double DEFAULT_VOLUME = 90;

    /**
     * Localised label of the first combo entry; selectedDevice turns it back into null, which
     * stands for no specific device.
     */
    private final String AUDIO_DEVICE_DEFAULT = Globals.getLocalisedString("audio_device_default");
    private final AudioVideoSettings settings;
    /**
     * Read once to fill the controls; onSave does not write through it but through
     * Globals.AUDIO_VIDEO_SETTING.
     */
    private AudioSettings existingSetting;

    private final ScrollPane view = new ScrollPane();
    private final ComboBox<String> uiDefaultInput;
    private final ComboBox<String> uiDefaultOutput;
    private final ComboBox<String> uiAlternativeInput;
    private final ComboBox<String> uiAlternativeOutput;
    /**
     * Filled in enum order in the constructor and read back in the same order by onSave.
     */
    private final Map<OutputSoundType, ComboBox<String>> uiTypeDevices = new EnumMap<>(OutputSoundType.class);
    private final Map<OutputSoundType, Slider> uiTypeVolumes = new EnumMap<>(OutputSoundType.class);

    public AudioVideoSettingsPresenter(AudioVideoSettings settings) {
        this.settings = settings;
        try {
            // Gson returns null for a null stored value and throws on malformed JSON; in both
            // cases a new empty AudioSettings is used below.
            existingSetting = gson.fromJson(
                    settings.getApplicationSetting(AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey()),
                    AudioSettings.class);
        } catch (Exception ex) {
            logger.warn("Failed to load settings: {}", ex.getMessage());
        }
        if (existingSetting == null) {
            existingSetting = new AudioSettings();
        }

        // Listed once per page and shared by all output combos and all input combos.
        List<String> outputs = enumerateDevices(true);
        List<String> inputs = enumerateDevices(false);

        uiDefaultInput = buildDeviceCombo(inputs, existingSetting.getDefaultInput());
        uiDefaultOutput = buildDeviceCombo(outputs, existingSetting.getDefaultOutput());
        uiAlternativeInput = buildDeviceCombo(inputs, existingSetting.getAlternativeInput());
        uiAlternativeOutput = buildDeviceCombo(outputs, existingSetting.getAlternativeOutput());

        GridPane devices = new GridPane();
        devices.setHgap(10);
        devices.setVgap(8);
        devices.addRow(0, new Label(Globals.getLocalisedString("audio_default_input")), uiDefaultInput);
        devices.addRow(1, new Label(Globals.getLocalisedString("audio_default_output")), uiDefaultOutput);
        devices.addRow(2, new Label(Globals.getLocalisedString("audio_alternative_input")), uiAlternativeInput);
        devices.addRow(3, new Label(Globals.getLocalisedString("audio_alternative_output")), uiAlternativeOutput);

        GridPane sounds = new GridPane();
        sounds.setHgap(10);
        sounds.setVgap(8);
        int row = 0;
        for (OutputSoundType type : OutputSoundType.values()) {
            // Only the first device of a sound type's list is shown and stored.
            List<AudioSet> sets = existingSetting.getDevicesListOfType().get(type);
            AudioSet set = (sets == null || sets.isEmpty()) ? null : sets.get(0);
            // The engine's default name maps to null, so the combo selects the localised default
            // entry; onSave maps null back, so a saved default comes back unchanged.
            String device = (set == null || DEFAULT_SOUND_OUTPUT.equals(set.getDeviceName())) ? null : set.getDeviceName();
            // A saved level of 55.0 gives a slider at 55 and a label of 55%; a missing set gives
            // 90.
            double volume = (set == null || set.getVolumeLevel() == null) ? DEFAULT_VOLUME : set.getVolumeLevel();

            ComboBox<String> deviceCombo = buildDeviceCombo(outputs, device);
            Slider volumeSlider = new Slider(0, 100, volume);
            volumeSlider.setPrefWidth(200);
            // The int cast truncates, so a slider value of 72.8 reads 72%, the same whole number
            // that onSave stores after Math.floor.
            Label volumeLabel = new Label((int) volume + "%");
            volumeLabel.setMinWidth(40);
            volumeSlider.valueProperty().addListener((obs, oldVal, newVal) ->
                    volumeLabel.setText((int) newVal.doubleValue() + "%"));

            uiTypeDevices.put(type, deviceCombo);
            uiTypeVolumes.put(type, volumeSlider);
            // The label text comes from the bundle key audio_sound_ plus the enum constant's name,
            // so each OutputSoundType needs such a key.
            sounds.addRow(row++, new Label(Globals.getLocalisedString("audio_sound_" + type.name())),
                    deviceCombo, volumeSlider, volumeLabel);
        }
        sounds.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(12, devices, new Separator(), sounds);
        box.setPadding(new Insets(20));
        view.setContent(box);
        view.setFitToWidth(true);
    }

    private ComboBox<String> buildDeviceCombo(List<String> devices, String savedDevice) {
        ObservableList<String> items = FXCollections.observableArrayList();
        // The default entry always comes first, ahead of the enumerated devices, so selectFirst
        // picks it.
        items.add(AUDIO_DEVICE_DEFAULT);
        items.addAll(devices);
        ComboBox<String> combo = new ComboBox<>(items);
        combo.setPrefWidth(350);
        // A saved device that is not present now stays selected, so it is kept on save.
        if (savedDevice != null && !savedDevice.isBlank()) {
            if (!items.contains(savedDevice)) {
                // Appended after the live devices; for example, a saved headset that is now
                // unplugged still appears and stays selected.
                items.add(savedDevice);
            }
            combo.getSelectionModel().select(savedDevice);
        } else {
            combo.getSelectionModel().selectFirst();
        }
        return combo;
    }

    /**
     * The devices the audio engine can pick: mixers whose first line is a SourceDataLine (outputs)
     * or a TargetDataLine (inputs).
     */
    private static List<String> enumerateDevices(boolean output) {
        List<String> result = new ArrayList<>();
        Class<?> wanted = output ? SourceDataLine.class : TargetDataLine.class;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                Line.Info[] lines = output ? mixer.getSourceLineInfo() : mixer.getTargetLineInfo();
                // Only the first line info of a mixer is tested, so a mixer whose first source
                // line is not a SourceDataLine is left out even if a later one is.
                if (lines.length >= 1 && lines[0].getLineClass().equals(wanted)) {
                    result.add(info.getName());
                }
            } catch (Exception ignored) {
                // skip unavailable mixers
            }
        }
        return result;
    }

    /**
     * The default entry is stored as null.
     */
    private String selectedDevice(ComboBox<String> combo) {
        String v = combo.getSelectionModel().getSelectedItem();
        // Both no selection and the default entry give null.
        return (v == null || v.equals(AUDIO_DEVICE_DEFAULT)) ? null : v;
    }

    @Override
    public String getTitle() {
        return Globals.getLocalisedString("audio_video_settings");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public String onValidate() {
        return null;
    }

    @Override
    public boolean onSave() {
        // Edits go onto the global settings object, so the TIPRO fields keep their current values.
        AudioSettings sJson = Globals.AUDIO_VIDEO_SETTING;
        if (sJson == null) {
            sJson = new AudioSettings();
        }
        sJson.setDefaultInput(selectedDevice(uiDefaultInput));
        sJson.setDefaultOutput(selectedDevice(uiDefaultOutput));
        sJson.setAlternativeInput(selectedDevice(uiAlternativeInput));
        sJson.setAlternativeOutput(selectedDevice(uiAlternativeOutput));
        for (OutputSoundType type : OutputSoundType.values()) {
            String device = selectedDevice(uiTypeDevices.get(type));
            List<AudioSet> sets = new ArrayList<>();
            // Each sound type's list is replaced by a single entry: the chosen device, or the
            // engine's default name when the default entry is selected, with the slider value
            // floored, so 72.8 becomes 72.0.
            sets.add(new AudioSet(device == null ? DEFAULT_SOUND_OUTPUT : device,
                    Math.floor(uiTypeVolumes.get(type).getValue())));
            sJson.getDevicesListOfType().put(type, sets);
        }

        // This write result is returned at the end, but the steps below run whether or not it
        // succeeded.
        boolean ok = settings.putApplicationSetting(AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey(),
                gson.toJson(sJson, AudioSettings.class));

        // The stored JSON is read back. Globals and the engine each get their own object, since the
        // engine swaps its devices in place when the audio-device switch is used.
        String json = settings.getApplicationSetting(AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey());
        Globals.setAudioVideoSettings(gson.fromJson(json, AudioSettings.class));
        // Read after the set, so it takes the alternative output of the object Globals now holds.
        Globals.alternateAudioOutputFromSetting = Globals.AUDIO_VIDEO_SETTING.getAlternativeOutput();
        AudioEngine engine = Globals.SERVICE.getAudioEngine();
        // A null engine is skipped, and then only Globals holds the new devices.
        if (engine != null) {
            engine.setAudioDevices(gson.fromJson(json, AudioSettings.class));
        }
        return ok;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
