package norvivex.plugins.record;

import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.datastorage.messages.MessageHistoryService;
import norvivex.plugins.record.settings.RecordSettings;
import norvivex.plugins.record.settings.RecordSettingsPresenter;
import norvivex.plugins.record.settings.Scheduler;
import norvivex.settings.SettingsPresenter;

/**
 * The console's own recording: what it hears, the positions it receives and the chat it sees are
 * stored in the local database while the recording schedule has them on.
 */
public class RecordPlugin extends Plugin {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(RecordPlugin.class.getName(), Globals.getLocale());

    private final RecordSettings recordSettings = NorvivexDC.SETTINGS.getSettings(RecordSettings.class);
    private final AudioSampleInfoService audioSampleInfoService = new AudioSampleInfoService(this::isRecordAudioEnabled);
    private final MessageHistoryService messageHistoryService = new MessageHistoryService(this);

    public RecordPlugin() {
        mWeight = 900;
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
        return Scheduler.isRecorded(RecordSettingsPresenter.getShedulerFromSettings(recordSettings), service, LocalDateTime.now());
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
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        audioSampleInfoService.stop();
        messageHistoryService.stop();
    }

    @Override
    public Node getView() {
        return null;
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
