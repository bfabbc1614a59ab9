/*
 * Reports whether the server records a given user's microphone, based on that user's config flag;
 * the plugin has no view, icon, name or actions of its own.
 */
package norvivex.plugins.remote_recording;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Remote recording: a dispatcher has the server record a user's microphone without PTT. The server
 * marks such a user with the config "remote_recording" = "1".
 */
public class RemoteRecordingPlugin extends Plugin {

    /**
     * This config key is read from the user's configs in isRecording.
     */
    static final String CONFIG_REMOTE_RECORDING = "remote_recording";

    public RemoteRecordingPlugin() {
        // Sets this plugin's weight among the plugins.
        mWeight = 1000;
    }

    public boolean isRecording(int userId) {
        User user = Globals.SERVICE.getUserManager().getUser(userId);
        // An unknown user gives false, and a missing config defaults to "0", which also gives
        // false; only the exact string "1" counts as recording.
        return user != null && "1".equals(user.getConfigOrDefault(CONFIG_REMOTE_RECORDING, "0"));
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public Node getView() {
        // Returns no view, like every other getter below, so only isRecording and the enabled flag
        // carry behaviour.
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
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
