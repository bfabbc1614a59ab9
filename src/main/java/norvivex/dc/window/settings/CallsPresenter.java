/*
 * Supplies an empty settings page for calls: a padded VBox with no controls, lifecycle hooks that
 * do nothing, no validation message, and a save that reports success.
 */
package norvivex.dc.window.settings;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.service.CallSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for calls.
 * No key of CallSettings is read anywhere in the program yet, so the page has no fields.
 */
public class CallsPresenter implements SettingsPresenter {

    private final VBox view = new VBox(10);

    /**
     * The CallSettings argument is accepted but not kept, so this page cannot change any call
     * setting.
     */
    public CallsPresenter(CallSettings settings) {
        view.setPadding(new Insets(20));
    }

    @Override
    public String getTitle() {
        return Globals.getLocalisedString("calls_settings");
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
        // Reports success with nothing written.
        return true;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
