/*
 * Shows the recorder's call records above the user's missed calls and relays record changes to
 * listeners. Both depend on the server session: enable registers serverSession and, if a
 * connection is already up, starts right away; otherwise onConnected does. The first start,
 * guarded by missedCallsStarted under this object's monitor, starts the missed calls and wires the
 * list controller and this plugin to the record service. Later connections only reload the data.
 * The records added and removed then come back through this plugin's listener methods to every
 * registered listener.
 */
package norvivex.plugins.server_record;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;

import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.server_record.record.IServerRecord;
import norvivex.plugins.server_record.record.ServerRecordService;
import norvivex.plugins.server_record.record.ServerRecordServiceListener;
import norvivex.plugins.server_record.view.list.ServerRecordListViewController;
import norvivex.plugins.server_record.view.missed_calls.MissedCallsViewController;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.SettingsPresenter;

/**
 * The server's records: the recorder's state and call records above the missed calls of the user
 * journal, loaded once the server session (REST and events) is up; hands the records added and
 * removed to its listeners.
 */
public class ServerRecordPlugin extends Plugin implements ServerRecordServiceListener {
    /**
     * Copy-on-write lets the relay loops run while listeners are added or removed from other
     * threads.
     */
    private final List<ServerRecordServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final ServerRecordService serverRecordService = new ServerRecordService();
    private ServerRecordListViewController serverRecordListViewController;
    private MissedCallsViewController missedCallsViewController;
    private SplitPane view;
    /**
     * Read and written only under this object's monitor, which startMissedCalls and disable's
     * block both take. It makes the full start happen once per enable.
     */
    private boolean missedCallsStarted;
    /**
     * Runs on every connection, so a renewed session also goes through startMissedCalls.
     */
    private final ConnectionServiceListener serverSession = new ConnectionServiceListener() {
        @Override
        public void onConnected() {
            startMissedCalls();
        }
    };

    public ServerRecordPlugin() {
        mWeight = 5200;
        // The button is built with the name from RecordPlugin's bundle.
        pluginToggleButton = new TSPluginToggleButton(getName(), mWeight);
    }

    public MissedCallsViewController getMissedCallsViewController() {
        return missedCallsViewController;
    }

    public ServerRecordListViewController getServerRecordListViewController() {
        return serverRecordListViewController;
    }

    public ServerRecordService getServerRecordService() {
        return serverRecordService;
    }

    /** Marks the tool bar button while the records are read from the recorder. */
    public void setReadingAs(boolean reading) {
        // The class is removed first so that it appears at most once. For example, two
        // setReadingAs(true) calls still leave a single "reading" class.
        Platform.runLater(() -> {
            pluginToggleButton.getStyleClass().remove("reading");
            if (reading) {
                pluginToggleButton.getStyleClass().add("reading");
            }
        });
    }

    /** Each time the server session is up: the missed calls, then the recorder's state and records. */
    private synchronized void startMissedCalls() {
        // The full start needs the controllers that enable creates, so a connection before enable
        // does nothing.
        if (!missedCallsStarted && missedCallsViewController != null) {
            missedCallsStarted = true;
            missedCallsViewController.start();
            serverRecordService.init();
            // The list controller and this plugin are added before start, so the records that
            // start delivers reach them.
            serverRecordService.addListener(serverRecordListViewController);
            serverRecordService.addListener(this);
            serverRecordService.start();
            serverRecordService.requestServerRecordingState();
        } else if (missedCallsStarted) {
            // A renewed server session loads the missed calls again: a load under the old token fails.
            missedCallsViewController.refreshData();
            // The recorder's state is asked for again on every session, not only the first.
            serverRecordService.requestServerRecordingState();
        }
    }

    public void addListener(ServerRecordServiceListener listener) {
        // A listener already present is not added twice, so it is never told twice about the same
        // records.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ServerRecordServiceListener listener) {
        listeners.remove(listener);
    }

    /** Records the server sent. */
    @Override
    public void onServerRecordsAdded(List<IServerRecord> records) {
        // Passes the service's records unchanged to every registered listener.
        listeners.forEach(listener -> listener.onServerRecordsAdded(records));
    }

    @Override
    public void onServerRecordsRemoved(List<IServerRecord> records) {
        listeners.forEach(listener -> listener.onServerRecordsRemoved(records));
    }

    @Override
    public void enable() {
        missedCallsViewController = new MissedCallsViewController();
        serverRecordListViewController = new ServerRecordListViewController();
        view = new SplitPane(serverRecordListViewController.getView(), missedCallsViewController.getView());
        view.setOrientation(Orientation.VERTICAL);
        ConnectionService connectionService = ConnectionPlugin.getConnectionService();
        connectionService.addListener(serverSession);
        // An existing connection doesn't fire onConnected again, so the start is made here
        // instead.
        if (connectionService.isConnected()) {
            startMissedCalls();
        }
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        // The listener is removed first, so a connection arriving during shutdown can't start
        // things again.
        ConnectionPlugin.getConnectionService().removeListener(serverSession);
        synchronized (this) {
            // Only a started service is stopped. Clearing the flag lets the next enable and
            // connection do the full start again.
            if (missedCallsStarted) {
                missedCallsStarted = false;
                missedCallsViewController.stop();
                serverRecordService.stop();
                serverRecordService.reset();
            }
        }
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Integer getShortcutIndex() {
        // Sets this plugin's shortcut index.
        return 7;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        // Both the name and the button take their text from RecordPlugin's bundle.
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
