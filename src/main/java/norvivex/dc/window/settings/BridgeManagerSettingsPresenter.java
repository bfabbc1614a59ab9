/*
 * Supplies an empty settings page titled from the bundle: a padded VBox with no controls, hooks
 * that do nothing, validation that always passes, and a save that reports success without storing
 * anything.
 */
package norvivex.dc.window.settings;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for the bridge manager (TRPro on Windows).
 * No bridge manager setting is read anywhere in the program yet, so the page has no fields.
 */
public class BridgeManagerSettingsPresenter implements SettingsPresenter {

    private final VBox view = new VBox(10);

    /**
     * Takes no settings object, so there is nothing for the hooks to read or write.
     */
    public BridgeManagerSettingsPresenter() {
        view.setPadding(new Insets(20));
    }

    @Override
    public String getTitle() {
        return Globals.getLocalisedString("bridge_manager_settings");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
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
        return true;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        // Saving never asks for a restart.
        return false;
    }
}
