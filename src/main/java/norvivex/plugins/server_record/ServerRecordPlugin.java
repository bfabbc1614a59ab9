package norvivex.plugins.server_record;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.server_record.record.IServerRecord;
import norvivex.plugins.server_record.record.ServerRecordServiceListener;
import norvivex.plugins.server_record.view.missed_calls.MissedCallsViewController;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.SettingsPresenter;

/**
 * The server's records: hands the records added and removed to its listeners; its view lists the
 * missed calls of the user journal, loaded once the server session (REST and events) is up.
 */
public class ServerRecordPlugin extends Plugin {
    private final List<ServerRecordServiceListener> listeners = new CopyOnWriteArrayList<>();
    private MissedCallsViewController missedCallsViewController;
    private boolean missedCallsStarted;
    private final ConnectionServiceListener serverSession = new ConnectionServiceListener() {
        @Override
        public void onConnected() {
            startMissedCalls();
        }
    };

    public ServerRecordPlugin() {
        mWeight = 5200;
        pluginToggleButton = new TSPluginToggleButton(getName(), mWeight);
    }

    public MissedCallsViewController getMissedCallsViewController() {
        return missedCallsViewController;
    }

    private synchronized void startMissedCalls() {
        if (!missedCallsStarted && missedCallsViewController != null) {
            missedCallsStarted = true;
            missedCallsViewController.start();
        }
    }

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
        missedCallsViewController = new MissedCallsViewController();
        ConnectionService connectionService = ConnectionPlugin.getConnectionService();
        connectionService.addListener(serverSession);
        if (connectionService.isConnected()) {
            startMissedCalls();
        }
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        ConnectionPlugin.getConnectionService().removeListener(serverSession);
        synchronized (this) {
            if (missedCallsStarted) {
                missedCallsStarted = false;
                missedCallsViewController.stop();
            }
        }
    }

    @Override
    public Node getView() {
        return missedCallsViewController != null ? missedCallsViewController.getView() : null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return RecordPlugin.getResourceByName("missed_calls");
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
