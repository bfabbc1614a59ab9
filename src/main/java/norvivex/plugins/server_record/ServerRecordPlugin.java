package norvivex.plugins.server_record;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.server_record.record.IServerRecord;
import norvivex.plugins.server_record.record.ServerRecordServiceListener;
import norvivex.settings.SettingsPresenter;

/**
 * The server's records: hands the records added and removed to its listeners.
 */
public class ServerRecordPlugin extends Plugin {
    private final List<ServerRecordServiceListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ServerRecordServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ServerRecordServiceListener listener) {
        listeners.remove(listener);
    }

    /** Records the server sent. */
    public void onServerRecordsAdded(List<IServerRecord> records) {
        listeners.forEach(listener -> listener.onServerRecordsAdded(records));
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
