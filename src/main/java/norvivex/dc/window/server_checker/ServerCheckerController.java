/*
 * Shows a window that checks whether each known server answers. knownServers collects host:port
 * pairs from the stored connection settings and the saved profiles into one ordered list, and
 * buildView puts them in a ListView drawn by ServerCell. checkServers sends one probe per row to
 * Globals.EXECUTOR_SERVICE. Each ServerInfoBean is shared between the worker that sets its status
 * and the FX thread that reads it when cells redraw, and every probe ends with a list refresh
 * queued on the FX thread.
 */
package norvivex.dc.window.server_checker;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.Frame;
import norvivex.dc.window.NorvivexWindow;
import norvivex.dc.window.WindowController;
import norvivex.dc.window.server_checker.connection_tools.SslServerConnection;
import norvivex.dc.window.server_checker.model.ServerInfoBean;
import norvivex.dc.window.server_checker.model.ServerStatus;
import norvivex.profiles.ProfileEntry;
import norvivex.profiles.ProfileManager;
import norvivex.service.ConnectionSettings;

/**
 * The server checker: lists the servers of the saved profiles and the stored connection settings
 * and shows for each whether it answers a TLS handshake.
 */
public class ServerCheckerController extends WindowController {

    private static final String ID = "menu_checker";

    private final NorvivexWindow window;
    private final ListView<ServerInfoBean> serverList = new ListView<>();

    private ServerCheckerController(NorvivexWindow window) {
        this.window = window;
    }

    /**
     * Opens the window and checks every known server, or brings the open window to the front.
     */
    public static void show() {
        WindowController open = Globals.WINDOWS_MANAGER.getWindowById(ID);
        if (open != null) {
            open.getWindow().toFront();
            return;
        }

        String title = Globals.mBundle.getString("server_checker_title");
        NorvivexWindow window = new NorvivexWindow();
        Frame frame = new Frame(false, true);
        frame.setPrefSize(420, 320);
        window.setScene(new Scene(frame));
        window.setTitle(title);
        frame.setStageTitle(title);
        window.setupIcons();

        ServerCheckerController controller = new ServerCheckerController(window);
        window.setContent(controller.buildView());
        Globals.WINDOWS_MANAGER.show(controller);
        // Probing starts only after buildView has set the list items, because checkServers walks
        // those items; on an empty list it would probe nothing.
        controller.checkServers();
    }

    private VBox buildView() {
        serverList.setItems(knownServers());
        serverList.setPlaceholder(new Label(Globals.mBundle.getString("server_checker_empty")));
        serverList.setCellFactory(listView -> new ServerCell());
        VBox.setVgrow(serverList, Priority.ALWAYS);

        Button refresh = new Button(Globals.mBundle.getString("server_checker_refresh"));
        refresh.setOnAction(event -> checkServers());
        HBox buttons = new HBox(refresh);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox view = new VBox(10, serverList, buttons);
        view.getStyleClass().add("server-checker-view");
        view.setPadding(new Insets(10));
        return view;
    }

    /**
     * host:port of the stored connection settings first, then of the saved profiles, each once.
     */
    private static ObservableList<ServerInfoBean> knownServers() {
        // Keys are the trimmed host plus the parsed port, so duplicates collapse, and insertion
        // order sets the row order: settings first, then profiles.
        Map<String, ServerInfoBean> servers = new LinkedHashMap<>();
        ConnectionSettings settings = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        // Key 1 is the server and key 0 the port, the same keys ConnectionSettingsPresenter uses.
        addServer(servers, settings.getApplicationSetting(1), settings.getApplicationSetting(0));
        for (ProfileEntry profile : ProfileManager.getInstance().getProfiles()) {
            addServer(servers, profile.getServer(), profile.getPort());
        }
        return FXCollections.observableArrayList(servers.values());
    }

    private static void addServer(Map<String, ServerInfoBean> servers, String host, String port) {
        // A null or blank host or port, such as a profile without a server, adds no row.
        if (StringUtils.isBlank(host) || StringUtils.isBlank(port)) {
            return;
        }
        try {
            // The port is parsed before keying, so " srv " with "0443" and "srv" with "443" both
            // give the key srv:443, and putIfAbsent drops the later one; zero or negative ports
            // are skipped.
            int portNumber = Integer.parseInt(port.trim());
            if (portNumber > 0) {
                servers.putIfAbsent(host.trim() + ":" + portNumber, new ServerInfoBean(host.trim(), portNumber));
            }
        } catch (NumberFormatException notAPort) {
            // A profile with a broken port cannot be checked.
        }
    }

    /**
     * Probes every server in the background; each row updates when its probe ends.
     */
    private void checkServers() {
        for (ServerInfoBean server : serverList.getItems()) {
            // Clearing the status makes the cell show the checking text until this probe finishes.
            server.setStatus(null);
            Globals.EXECUTOR_SERVICE.execute(() -> {
                try {
                    new SslServerConnection(server).run();
                } catch (RuntimeException probeFailed) {
                    server.setStatus(ServerStatus.SERVER_OFF);
                }
                // Runs after every probe, failed or not; the refresh touches the ListView, so it
                // is queued onto the FX thread instead of called from the worker.
                Platform.runLater(serverList::refresh);
            });
        }
        // Redraws at once so that every row shows the checking text before any probe result
        // arrives.
        serverList.refresh();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public NorvivexWindow getWindow() {
        return window;
    }

    /**
     * Cells are reused across rows, so updateItem sets the labels and style classes again for each
     * item instead of keeping what the previous item left.
     */
    private static final class ServerCell extends ListCell<ServerInfoBean> {

        private final Label address = new Label();
        private final Label status = new Label();
        private final HBox row = new HBox(10, address, status);

        private ServerCell() {
            HBox.setHgrow(address, Priority.ALWAYS);
            address.setMaxWidth(Double.MAX_VALUE);
            row.setAlignment(Pos.CENTER_LEFT);
        }

        @Override
        protected void updateItem(ServerInfoBean server, boolean empty) {
            super.updateItem(server, empty);
            if (empty || server == null) {
                setGraphic(null);
                return;
            }
            address.setText(server.getHost() + ":" + server.getPort());
            // Both status classes are cleared first; otherwise a recycled cell that showed on
            // could keep server-on while it shows off.
            status.getStyleClass().removeAll("server-on", "server-off");
            if (server.getStatus() == null) {
                status.setText(Globals.mBundle.getString("server_checker_checking"));
            } else if (server.getStatus() == ServerStatus.SERVER_ON) {
                status.setText(Globals.mBundle.getString("server_checker_on"));
                status.getStyleClass().add("server-on");
            } else {
                status.setText(Globals.mBundle.getString("server_checker_off"));
                status.getStyleClass().add("server-off");
            }
            setGraphic(row);
        }
    }
}
