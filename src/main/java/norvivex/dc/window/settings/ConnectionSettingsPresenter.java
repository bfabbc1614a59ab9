/*
 * Edits four ConnectionSettings values through two text fields and two check boxes. onInitialize
 * copies the stored values into the controls, onValidate checks the port text, and onSave writes
 * all four back, storing the flags as the strings true and false.
 */
package norvivex.dc.window.settings;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.dc.component.settings.CheckboxField;
import norvivex.dc.component.settings.LabelField;
import norvivex.service.ConnectionSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for the connection: server and port used by the login screen, auto-login and
 * starting minimized.
 */
public class ConnectionSettingsPresenter implements SettingsPresenter {

    /**
     * Keys of ConnectionSettings, as LoginController and NorvivexDC read them.
     */
    private static final int PORT = 0;
    /**
     * Key 1 is also the key the server checker reads as the host.
     */
    private static final int SERVER = 1;
    /**
     * The flags are stored as text and read back with Boolean.parseBoolean, so only "true", in any
     * letter case, counts as set.
     */
    private static final int AUTO_LOGIN = 4;
    private static final int RUN_MINIMIZED = 6;

    private final ConnectionSettings settings;
    private final VBox view = new VBox(10);
    private final LabelField uiServer;
    private final LabelField uiPort;
    private final CheckboxField uiAutoLogin;
    private final CheckboxField uiRunMinimized;

    public ConnectionSettingsPresenter(ConnectionSettings settings) {
        this.settings = settings;

        uiServer = new LabelField(Globals.getLocalisedString("connection_server"));
        uiPort = new LabelField(Globals.getLocalisedString("connection_port"));
        // Digits only.
        uiPort.setFormatter(new TextFormatter<String>(ch -> ch.getControlNewText().matches("[0-9]*") ? ch : null));
        uiAutoLogin = new CheckboxField(Globals.getLocalisedString("connection_auto_login"));
        uiRunMinimized = new CheckboxField(Globals.getLocalisedString("connection_run_minimized"));

        view.setPadding(new Insets(20));
        view.getChildren().addAll(uiServer, uiPort, uiAutoLogin, uiRunMinimized);
    }

    @Override
    public String getTitle() {
        // SettingsView compares this with the same bundle string to keep the page under permission "2".
        return Globals.mBundle.getString("connection_settings");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // Null stored values become empty text, and a missing or non-true flag reads as unchecked.
        uiServer.setText(StringUtils.defaultString(settings.getApplicationSetting(SERVER)));
        uiPort.setText(StringUtils.defaultString(settings.getApplicationSetting(PORT)));
        uiAutoLogin.setSelected(Boolean.parseBoolean(settings.getApplicationSetting(AUTO_LOGIN)));
        uiRunMinimized.setSelected(Boolean.parseBoolean(settings.getApplicationSetting(RUN_MINIMIZED)));
    }

    @Override
    public void onOpened() {
    }

    /**
     * An empty port is allowed (the login screen then asks for one); any other port must be 1-65535.
     */
    @Override
    public String onValidate() {
        String port = uiPort.getText();
        if (StringUtils.isEmpty(port)) {
            return null;
        }
        try {
            // Since the text is digits only, parsing fails only on overflow: 99999999999 gives the
            // message, 70000 and 0 fail the range check, and 8080 passes.
            int p = Integer.parseInt(port);
            if (p >= 1 && p <= 65535) {
                return null;
            }
        } catch (NumberFormatException ignored) {
            // falls through to the message
        }
        return Globals.getLocalisedString("connection_port_invalid");
    }

    @Override
    public boolean onSave() {
        // The server is trimmed before it is stored; the port is stored as typed.
        boolean ok = settings.putApplicationSetting(SERVER, StringUtils.trimToEmpty(uiServer.getText()));
        // The non-short-circuit &= makes every write run even after one fails, and the result is
        // false if any of them failed.
        ok &= settings.putApplicationSetting(PORT, StringUtils.defaultString(uiPort.getText()));
        ok &= settings.putApplicationSetting(AUTO_LOGIN, String.valueOf(uiAutoLogin.isSelected()));
        ok &= settings.putApplicationSetting(RUN_MINIMIZED, String.valueOf(uiRunMinimized.isSelected()));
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
