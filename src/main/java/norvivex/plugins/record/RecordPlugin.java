/*
 * Runs the console's local recording of audio, messages and positions. The three history services,
 * the view controller and a repeating state task start in enable and stop in disable. Whether each
 * service records is decided against the recording schedule in the settings at the moment of
 * asking. That is why the audio and position services get a check to call, not a fixed flag. The
 * message service also serves as the plugin's protocol handler, and the task keeps the view's
 * per-service recording state current.
 */
package norvivex.plugins.record;

import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.dc.common.ticker.Ticker;
import norvivex.dc.core.NorvivexDC;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.datastorage.messages.MessageHistoryService;
import norvivex.plugins.record.datastorage.positions.PositionHistoryService;
import norvivex.plugins.record.settings.RecordSettings;
import norvivex.plugins.record.settings.RecordSettingsPresenter;
import norvivex.plugins.record.settings.Scheduler;
import norvivex.plugins.record.view.RecordPluginViewController;
import norvivex.settings.SettingsPresenter;

/**
 * The console's own recording: what it hears, the positions it receives and the chat it sees are
 * stored in the local database while the recording schedule has them on.
 */
public class RecordPlugin extends Plugin {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(RecordPlugin.class.getName(), Globals.getLocale());

    private final RecordSettings recordSettings = NorvivexDC.SETTINGS.getSettings(RecordSettings.class);
    /**
     * Gets a check it can call each time, so the schedule is evaluated at each call, not once.
     */
    private final AudioSampleInfoService audioSampleInfoService = new AudioSampleInfoService(this::isRecordAudioEnabled);
    private final MessageHistoryService messageHistoryService = new MessageHistoryService(this);
    private final PositionHistoryService positionHistoryService = new PositionHistoryService(this::isRecordGpsEnabled);
    private RecordPluginViewController viewController;
    /**
     * Volatile, so a sample set on one thread is seen by other threads that read it.
     */
    private volatile AudioSampleInfo selectedAudioSampleInfo;
    /**
     * The repeating task started by enable. It is stopped before each new start and in disable.
     */
    private Future<?> recorderStateTask;

    public RecordPlugin() {
        mWeight = 900;
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("recordPluginIcon"), mWeight);
    }

    /**
     * Never throws: returns the key itself when the key is not in the bundle.
     */
    public static String getResourceByName(String name) {
        try {
            return bundle.getString(name);
        } catch (Exception e) {
            return name;
        }
    }

    public boolean isRecordAudioEnabled() {
        return isRecorded(Scheduler.Services.Audio);
    }

    public boolean isRecordChatEnabled() {
        return isRecorded(Scheduler.Services.Messages);
    }

    public boolean isRecordGpsEnabled() {
        return isRecorded(Scheduler.Services.Gps);
    }

    private boolean isRecorded(Scheduler.Services service) {
        // The schedule is read from the settings anew and tested against the current time, so the
        // answer changes as scheduled periods begin and end.
        return Scheduler.isRecorded(RecordSettingsPresenter.getShedulerFromSettings(recordSettings), service, LocalDateTime.now());
    }

    public AudioSampleInfo getSelectedAudioSampleInfo() {
        return selectedAudioSampleInfo;
    }

    /** The audio sample chosen in the list: the one the local player plays. */
    public void setSelectedAudioSampleInfo(AudioSampleInfo audioSampleInfo) {
        this.selectedAudioSampleInfo = audioSampleInfo;
        recordChanged();
    }

    /** Another record was chosen in a list: the local playback stops. */
    public void recordChanged() {
        // Passing null to the audio engine stops the local playback.
        Globals.SERVICE.getAudioEngine().playSample(null);
    }

    /** Shows which services are recorded now (the schedule's, while the plugin runs). */
    private void showRecorderState() {
        // The controller exists only after the first enable.
        if (viewController != null) {
            // Each flag is also gated on enabled, so after disable every service shows as not
            // recorded.
            viewController.viewRecorderState(enabled && isRecordAudioEnabled(), enabled && isRecorded(Scheduler.Services.Video),
                    enabled && isRecordChatEnabled(), enabled && isRecordGpsEnabled(), enabled && isRecorded(Scheduler.Services.Indoor));
        }
    }

    public RecordPluginViewController getViewController() {
        return viewController;
    }

    public PositionHistoryService getPositionHistoryService() {
        return positionHistoryService;
    }

    public AudioSampleInfoService getAudioSampleInfoService() {
        return audioSampleInfoService;
    }

    public MessageHistoryService getMessageHistoryService() {
        return messageHistoryService;
    }

    @Override
    public void enable() {
        audioSampleInfoService.start();
        messageHistoryService.start();
        positionHistoryService.start();
        viewController = new RecordPluginViewController(audioSampleInfoService, positionHistoryService, messageHistoryService);
        viewController.start();
        // Set before the task starts, so its first run already shows the schedule's state.
        enabled = true;
        // Stops any task left from an earlier enable, so two refreshers never run at once.
        Ticker.stop(recorderStateTask);
        recorderStateTask = Ticker.start(this::showRecorderState, 0, 5000);
    }

    @Override
    public void disable() {
        // Cleared first, so the refresh below shows every service off.
        enabled = false;
        Ticker.stop(recorderStateTask);
        showRecorderState();
        if (viewController != null) {
            viewController.stop();
        }
        audioSampleInfoService.stop();
        messageHistoryService.stop();
        positionHistoryService.stop();
    }

    @Override
    public Node getView() {
        // Null until the plugin has been enabled once.
        return viewController != null ? viewController.getView() : null;
    }

    @Override
    public Integer getShortcutIndex() {
        return 8;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return messageHistoryService;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return new RecordSettingsPresenter(recordSettings);
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
