/*
 * Plays one recorded audio sample at a time. Play takes the sample currently selected in the
 * record plugin, wraps its packets in a MediaSample whose callback updates the position label, and
 * hands it to the global audio engine. Stop marks the sample as no longer playing and hands the
 * engine null. The field playing holds the sample started most recently.
 */
package norvivex.plugins.record.view.player;

import java.util.Date;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import norvivex.Globals;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;

/**
 * The local player: plays the selected recorded audio sample through the console's audio engine,
 * stops it, and shows the played time.
 */
public class LocalPlayerView extends HBox {

    private final Button playButton = new Button(RecordPlugin.getResourceByName("play"));
    private final Button stopButton = new Button(RecordPlugin.getResourceByName("stop"));
    private final Label position = new Label("0.0 s");
    private MediaSample playing;

    public LocalPlayerView() {
        super(6);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("record-local-player");
        playButton.setOnAction(event -> play(Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class).getSelectedAudioSampleInfo()));
        stopButton.setOnAction(event -> stop());
        getChildren().addAll(playButton, stopButton, position);
    }

    public void play(AudioSampleInfo audioSampleInfo) {
        // With no sample selected, Play does nothing.
        if (audioSampleInfo == null) {
            return;
        }
        // The one-element array lets the callback refer to the sample that this same statement
        // creates.
        MediaSample[] sample = new MediaSample[1];
        sample[0] = new MediaSample(AudioSampleInfoService.getPackets(audioSampleInfo),
                new Date(audioSampleInfo.getDuration()), () -> showPosition(sample[0]));
        // The state is set before the engine gets the sample, so isPlaying reports true right
        // away.
        sample[0].setState(MediaSampleState.Playing);
        playing = sample[0];
        Globals.SERVICE.getAudioEngine().playSample(playing);
    }

    public void stop() {
        if (playing != null) {
            // Setting the state back to Downloaded and dropping the reference makes isPlaying
            // false and turns a second Stop into a no-op.
            playing.setState(MediaSampleState.Downloaded);
            playing = null;
            Globals.SERVICE.getAudioEngine().playSample(null);
        }
    }

    public boolean isPlaying() {
        return playing != null && playing.getState() == MediaSampleState.Playing;
    }

    public Button getPlayButton() {
        return playButton;
    }

    private void showPosition(MediaSample sample) {
        // Played milliseconds shown as seconds with one decimal: 3500 shows as "3.5 s".
        position.setText(String.format(Locale.ROOT, "%.1f s", sample.getPlayTimePosition() / 1000.0));
    }
}
