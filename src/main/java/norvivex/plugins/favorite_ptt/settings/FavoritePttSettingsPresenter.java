/*
 * Settings page with a single check box bound to the zone-selector flag of FavoritePttSettings.
 * onInitialize copies the stored value into the box and onSave writes the box back, so cancelling
 * leaves the settings untouched. Validation always passes and no restart is asked for.
 */
package norvivex.plugins.favorite_ptt.settings;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import norvivex.dc.component.settings.CheckboxField;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for the favourite-PTT workspace: the zone selector flag of FavoritePttSettings.
 */
public class FavoritePttSettingsPresenter implements SettingsPresenter {

    private final FavoritePttSettings settings;
    private final VBox view = new VBox(10);
    private final CheckboxField uiZoneSelector;

    public FavoritePttSettingsPresenter(FavoritePttSettings settings) {
        this.settings = settings;

        // The label comes from getResourceByName, so a missing key shows "zone_selector".
        uiZoneSelector = new CheckboxField(FavoritePttPlugin.getResourceByName("zone_selector"));

        view.setPadding(new Insets(20));
        view.getChildren().add(uiZoneSelector);
    }

    @Override
    public String getTitle() {
        return FavoritePttPlugin.getResourceByName("title");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // The box is refreshed from the settings each time the page initialises, which drops any
        // unsaved change from an earlier visit.
        uiZoneSelector.setSelected(settings.isZoneSelectorEnabled());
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
        settings.setZoneSelectorEnabled(uiZoneSelector.isSelected());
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
