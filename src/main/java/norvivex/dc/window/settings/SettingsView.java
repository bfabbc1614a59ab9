/*
 * Builds the settings panel: a tree on the left lists one entry per settings presenter, the
 * selected entry's view fills the centre, and Save and Cancel buttons sit at the bottom.
 * Presenters come from the built-in settings, chosen by operating system, connection state and
 * application type, and then from enabled plugins, all passing one permission filter. Each
 * presenter is driven through the same lifecycle: onInitialize when the panel is built, onOpened
 * when selected, then onValidate, onSave and onClose on save, or onCancel on cancel. A successful
 * save either asks to restart the application or closes the window and posts a
 * SettingsUpdatedEvent.
 */
package norvivex.dc.window.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.common.OsUtils;
import norvivex.dc.component.button.ToolButton;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.WindowUtil;
import norvivex.dc.window.settings.language.LanguageSettingsPresenter;
import norvivex.plugins.Plugin;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.contact_book.ContactBookPlugin;
import norvivex.plugins.favorite_ptt.settings.FavoritePttSettings;
import norvivex.plugins.favorite_ptt.settings.FavoritePttSettingsPresenter;
import norvivex.service.AudioVideoSettings;
import norvivex.service.CallSettings;
import norvivex.service.ConnectionSettings;
import norvivex.service.DebugSettings;
import norvivex.service.EmergencySettings;
import norvivex.service.LanguageSettings;
import norvivex.service.OptionalSettings;
import norvivex.service.PermissionSettings;
import norvivex.service.ShortcutSettings;
import norvivex.settings.SettingsPresenter;

public class SettingsView extends BorderPane {
    private static final Logger logger = LoggerFactory.getLogger(SettingsView.class.getName());

    /**
     * Holds presenters in the order they were added, and every lifecycle call walks them in that
     * order.
     */
    private final List<SettingsPresenter> settingsPresenters = new ArrayList<>();

    private SettingsTreeView tree;
    private ToolButton uiSave;
    private ToolButton uiCancel;
    private SaveSettingsProgressIndicator uiProgress;
    /**
     * Read by addSettingsPresenter, so this and permissionList must be set before any presenter is
     * loaded.
     */
    private PermissionSettings permissionSettings;
    private List<String> permissionList;
    private SettingsWindow window;

    public SettingsView(SettingsWindow window) {

        this.window = window;

        init();
    }

    /**
     * initialized elements of user interface
     */
    private void init() {
        logger.info("Init SettingsView...");

        // The tree has to exist before loading presenters, because addSettingsPresenter adds each
        // presenter to it.
        buildTree();
        buildButtons();

        setId("settingView");

        uiProgress = new SaveSettingsProgressIndicator();

        permissionSettings = NorvivexDC.SETTINGS.getSettings(PermissionSettings.class);
        permissionList = getPermittedPresenters();
        loadDefaultSettings();
        loadPluginSettings();
        // Runs before any presenter's onInitialize.
        ShortcutSettingsObserver.clearShortcuts();
        settingsPresenters.forEach(SettingsPresenter::onInitialize);
        // Selecting the first item fires the tree listener, which shows that presenter's view and
        // calls its onOpened.
        tree.selectFirst();
    }

    /**
     * These localized titles are matched against presenter.getTitle() with equals, so a presenter
     * passes the filter only if its title is exactly the same bundle string.
     */
    private List<String> getPermittedPresenters() {
        return Arrays.asList(Globals.mBundle.getString("language_settings"),
                ContactBookPlugin.BUNDLE.getString("title"),
                Globals.mBundle.getString("connection_settings"));
    }

    private void buildTree() {

        tree = new SettingsTreeView();
        tree.setPrefWidth(250);
        // A null new item, such as a cleared selection, leaves the current centre view in place;
        // otherwise onOpened runs each time a presenter becomes selected.
        tree.addOnSelectChangeListener((observable, oldItem, newItem) -> {
            SettingsTreeCell selectedCell = newItem != null ? newItem.getValue() : null;
            if (selectedCell != null) {
                setCenter(selectedCell.getSettingsView());
                selectedCell.getSettingsPresenter().onOpened();
            }
        });
        setLeft(tree);
    }

    private void buildButtons() {

        // Both buttons share buttonHandler, which tells them apart by the event target.
        uiSave = new ToolButton(Globals.mBundle, "save", buttonHandler, "iconNavigationCheck");
        uiSave.setPrefWidth(150);
        uiSave.getGraphic().setStyle("-fx-background-color:green;");
        uiCancel = new ToolButton(Globals.mBundle, "cancel", buttonHandler, "iconNavigationClose");
        uiCancel.setPrefWidth(150);
        uiCancel.getGraphic().setStyle("-fx-background-color:red;");
        HBox buttonsBox = new HBox(5, uiSave, uiCancel);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);
        buttonsBox.setPadding(new Insets(10));


        setBottom(buttonsBox);
    }

    /**
     * Saves user settings
     */
    private void save() {
        // Nothing is saved if any presenter fails validation; validate has already shown a warning
        // for each failing one.
        if (!validate()) {
            return;
        }

        logger.info("Start save settings...");

        // The progress indicator replaces the selected presenter's view while saving.
        setCenter(uiProgress);

        ((HBox) getBottom()).getChildren().remove(uiSave);

        // call() runs on the executor thread but only posts work back through Platform.runLater,
        // so onSave and the dialogs run on the JavaFX application thread.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Platform.runLater(() -> {
                    // The restart flag is collected before any onSave call; one presenter asking
                    // for a restart is enough, and once the flag is true the || skips asking the
                    // rest.
                    boolean needRestartApplication = false;
                    for (SettingsPresenter settingsPresenter : settingsPresenters) {
                        needRestartApplication = needRestartApplication || settingsPresenter.isNeedRestartApplication();
                    }
                    settingsPresenters.forEach(SettingsPresenter::onSave);
                    if (needRestartApplication) {
                        showRestartDialog();
                    } else {
                        closeSettingsWindow();
                    }
                });
                return null;
            }
        };
        Globals.EXECUTOR_SERVICE.execute(task);
    }

    /**
     * Cancels changes in settings
     */
    private void cancel() {
        // Cancel closes the window without calling onClose and without posting
        // SettingsUpdatedEvent, unlike a save.
        settingsPresenters.forEach(del -> del.onCancel());
        Globals.WINDOWS_MANAGER.closeWindowsById(SettingsWindowController.ID);
    }

    /**
     * checks the fields settings
     *
     * @return true if input values in all of the fields are correct or false otherwise
     */
    private boolean validate() {
        // Every presenter is validated even after a failure, so each invalid one gets its own
        // warning while ok stays false.
        boolean ok = true;
        String errorMessage;

        StringBuilder unvalidPlugins = new StringBuilder();
        for (SettingsPresenter sv : settingsPresenters) {
            errorMessage = sv.onValidate();
            ok &= errorMessage == null;
            if (errorMessage != null) {
                onNotValidField(unvalidPlugins, sv, errorMessage);
            }
        }

        // Drops the trailing ", " that onNotValidField leaves after the last title.
        if (!unvalidPlugins.toString().isEmpty())
            unvalidPlugins.setLength(unvalidPlugins.length() - 2);

        return ok;
    }

    /**
     * Appends the presenter's title to the list, logs it, and shows one warning notification for
     * it.
     */
    private void onNotValidField(StringBuilder unvalidPlugins, SettingsPresenter sv, String errorMessage) {
        String pluginName = sv.getTitle();
        unvalidPlugins.append(pluginName).append(", ");
        logger.warn(String.format("%s is not valid.", pluginName));
        String shortDescription;
        String longDescription = Globals.NOTIFICATION_BUNDLE.getString("settings_field_not_valid_long");
        // A message starting with "!" is shown as is without its first character, so "!Port in
        // use" shows "Port in use"; any other message, such as "bad port", is shown after the
        // bundle's "error" text.
        if (errorMessage.startsWith("!"))
            shortDescription = String.format("%s%s\n%s",
                    Globals.NOTIFICATION_BUNDLE.getString("settings_field_not_valid_short"), pluginName, errorMessage.substring(1));
        else
            shortDescription = String.format("%s%s\n%s%s",
                    Globals.NOTIFICATION_BUNDLE.getString("settings_field_not_valid_short"), pluginName, Globals.NOTIFICATION_BUNDLE.getString("error"), errorMessage);

        // The notification's action callback does nothing.
        Globals.NOTIFICATION_MANAGER.warning(shortDescription, longDescription, () -> {
        });
    }

    /**
     * Loads settings view of default settings
     */
    private void loadDefaultSettings() {
        // Built-in presenters are added in this fixed order, ahead of any plugin presenters.
        ConnectionSettings connectionSettings = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        addSettingsPresenter(new ConnectionSettingsPresenter(connectionSettings));
        CallSettings callSettings = NorvivexDC.SETTINGS.getSettings(CallSettings.class);
        addSettingsPresenter(new CallsPresenter(callSettings));
        // The three audio presenters are left out on macOS, and all three share one
        // AudioVideoSettings object.
        if (!OsUtils.isMac()) {
            AudioVideoSettings audioVideoSettings = NorvivexDC.SETTINGS.getSettings(AudioVideoSettings.class);
            addSettingsPresenter(new AudioVideoSettingsPresenter(audioVideoSettings));
            addSettingsPresenter(new AudioProcessingSettingsPresenter(audioVideoSettings));
            addSettingsPresenter(new TiproSettingsPresenter(audioVideoSettings));
        }
        // The shortcut presenter is added only if the connection service reports a connection when
        // the panel is built.
        if (ConnectionPlugin.getConnectionService().isConnected()) {
            ShortcutSettings shortcutSettings = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class);
            addSettingsPresenter(new ShortcutSettingsPresenter(shortcutSettings));
        }
        LanguageSettings languageSettings = NorvivexDC.SETTINGS.getSettings(LanguageSettings.class);
        addSettingsPresenter(new LanguageSettingsPresenter(languageSettings));
        // Outside TRPro the optional, favourite PTT, debug and emergency presenters are added; in
        // TRPro only the bridge manager presenter is added, and only on Windows.
        if (!ApplicationTypeUtil.isTRPro()) {
            OptionalSettings optionalSettings = NorvivexDC.SETTINGS.getSettings(OptionalSettings.class);
            addSettingsPresenter(new OptionalSettingsPresenter(optionalSettings));
            FavoritePttSettings favoritePttSettings = NorvivexDC.SETTINGS.getSettings(FavoritePttSettings.class);
            addSettingsPresenter(new FavoritePttSettingsPresenter(favoritePttSettings));
            DebugSettings debugSettings = NorvivexDC.SETTINGS.getSettings(DebugSettings.class);
            addSettingsPresenter(new DebugSettingsPresenter(debugSettings));
            EmergencySettings emergencySettings = NorvivexDC.SETTINGS.getSettings(EmergencySettings.class);
            addSettingsPresenter(new EmergencySettingsPresenter(emergencySettings));
        } else if (OsUtils.isWindows()) {
            addSettingsPresenter(new BridgeManagerSettingsPresenter());
        }
    }

    /**
     * Loads settings view of plugins
     */
    private void loadPluginSettings() {
        // A plugin whose getSettingsView returns null has no settings section and is skipped.
        List<Plugin> plugins = Globals.SERVICE.getPluginManager().getEnabledPlugins();
        SettingsPresenter settingsPresenter;
        for (Plugin p : plugins) {
            settingsPresenter = p.getSettingsView();
            if (settingsPresenter == null) {
                continue;
            }
            addSettingsPresenter(settingsPresenter);
        }
    }

    private void addSettingsPresenter(SettingsPresenter presenter) {
        // When the setting permission value is "2", a presenter whose title is not among the
        // permitted titles is neither kept nor shown in the tree.
        if (permissionSettings.getSettingPermission().equals("2") && !permissionList.contains(presenter.getTitle()))
            return;
        settingsPresenters.add(presenter);
        tree.addItem(presenter.getTitle(), presenter.getView(), presenter);
    }

    private void showRestartDialog() {
        String title = Globals.mBundle.getString("settings");
        String header = Globals.mBundle.getString("need_restart_application");
        ButtonType buttonTypeYes = new ButtonType(Globals.mBundle.getString("button_text_yes"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeNo = new ButtonType(Globals.mBundle.getString("button_text_no"), ButtonBar.ButtonData.NO);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(title);
        alert.setHeaderText(header);
        // Buttons are listed with No first and Yes second.
        alert.getButtonTypes().setAll(buttonTypeNo, buttonTypeYes);

        alert.getDialogPane().getStylesheets().add(getClass().getResource("/css/NorvivexTheme.css").toExternalForm());
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResource("/img/norvivex-tab-icon-30x30.png").toString()));
        // The dialog is centred over this view's window, using the dialog pane's width and a
        // height of 250.
        Point2D pointToShow = WindowUtil.getCenter(this.getScene().getWindow(), alert.getDialogPane().getWidth(), 250);
        alert.setX(pointToShow.getX());
        alert.setY(pointToShow.getY());

        // The settings window is made the dialog's owner.
        alert.initOwner(Globals.WINDOWS_MANAGER.getWindowById(SettingsWindowController.ID).getWindow());

        Optional<ButtonType> result = alert.showAndWait();
        // Only an explicit Yes restarts the application; No, or a dialog closed without a choice,
        // just closes the settings window.
        if (result.isPresent() && result.get().getButtonData().equals(ButtonBar.ButtonData.YES)) {
            Globals.APP.restart();
        } else {
            closeSettingsWindow();
        }
    }

    /**
     * Reached only after a successful save: presenters get onClose before the window closes, and
     * the update event is posted last.
     */
    private void closeSettingsWindow() {
        settingsPresenters.forEach(SettingsPresenter::onClose);

        logger.info("Finish save settings!");
        Globals.WINDOWS_MANAGER.closeWindowsById(SettingsWindowController.ID);
        Globals.EVENT_BUS.post(new SettingsUpdatedEvent());
    }

    /**
     * Selection goes through the tree, so the usual listener shows the chosen view and calls its
     * onOpened.
     */
    public void select(String toSelect) {
        tree.select(toSelect);
    }

    /**
     * Field initializers run before the constructor body, so this handler is already set when
     * init() passes it to the buttons.
     */
    private final EventHandler<ActionEvent> buttonHandler = e -> {

        if (e.getTarget().equals(uiSave)) {
            save();
        } else if (e.getTarget().equals(uiCancel)) {
            cancel();
        } else {
            logger.warn("Unknown target!");
        }

    };

    /**
     * Shows the progressIndicator on saving settings
     */
    private static class SaveSettingsProgressIndicator extends HBox {

        private ProgressIndicator uiProgress;
        private Label uiLabel;

        SaveSettingsProgressIndicator() {
            super(5);
            setAlignment(Pos.CENTER);

            // A value of -1 makes the indicator indeterminate, so it spins without showing
            // progress.
            uiProgress = new ProgressIndicator(-1f);
            uiProgress.setPrefSize(60, 60);
            uiProgress.getStyleClass().add("t-rodon");

            uiLabel = new Label(Globals.mBundle.getString("login_progress_synchronizing"));

            getChildren().addAll(uiProgress, uiLabel);
        }
    }
}
