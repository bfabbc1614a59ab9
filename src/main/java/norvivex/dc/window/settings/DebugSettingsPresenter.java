/*
 * Edits the single debug-mode flag: onInitialize reads the stored string into a check box, and
 * onSave stores the box as true or false and then tells Globals to read the mode again.
 */
package norvivex.dc.window.settings;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.dc.component.settings.CheckboxField;
import norvivex.service.DebugSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for debug mode, the diagnostic switch Globals reads from DebugSettings.
 */
public class DebugSettingsPresenter implements SettingsPresenter {

    private final DebugSettings settings;
    private final VBox view = new VBox(10);
    /**
     * The only control on the page; its state is all this page stores.
     */
    private final CheckboxField uiDebugMode;

    public DebugSettingsPresenter(DebugSettings settings) {
        this.settings = settings;

        uiDebugMode = new CheckboxField(Globals.getLocalisedString("debug_mode"));

        view.setPadding(new Insets(20));
        view.getChildren().add(uiDebugMode);
    }

    @Override
    public String getTitle() {
        return Globals.getLocalisedString("debug_settings");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // A missing or unparseable value reads as false, so the box starts unchecked.
        uiDebugMode.setSelected(Boolean.parseBoolean(
                settings.getApplicationSetting(DebugSettings.SettingsKeys.OPTIONAL_DEBUG_MODE.getKey())));
    }

    @Override
    public void onOpened() {
    }

    @Override
    public String onValidate() {
        return null;
    }

    @Override
    public boolean onSave() {
        // The write result is returned only after the refresh, which runs even when the write
        // fails.
        boolean ok = settings.putApplicationSetting(DebugSettings.SettingsKeys.OPTIONAL_DEBUG_MODE.getKey(),
                String.valueOf(uiDebugMode.isSelected()));
        // Applied at once, without a restart.
        Globals.refreshDebugMode();
        return ok;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        // False because the mode is read again on save.
        return false;
    }
}
