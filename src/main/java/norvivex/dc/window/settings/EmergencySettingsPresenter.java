/*
 * Edits two EmergencySettings values: an on/off mode stored as "1" or "0", and the button position
 * stored as one of the codes "1", "2" or "3". The combo holds the codes themselves and its
 * converter shows a localised title for each, so onSave can store the selected item as it is.
 * onInitialize maps any unknown or missing position to right.
 */
package norvivex.dc.window.settings;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import norvivex.Globals;
import norvivex.dc.component.settings.CheckboxField;
import norvivex.service.EmergencySettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for the emergency button: whether emergency is on ("0" turns it off) and where
 * PttComponent puts the button ("1" left of PTT, "2" right of PTT, "3" in the top panel).
 */
public class EmergencySettingsPresenter implements SettingsPresenter {

    /**
     * Codes stored in the setting and also used directly as combo items.
     */
    private static final String POSITION_LEFT = "1";
    private static final String POSITION_RIGHT = "2";
    private static final String POSITION_TOP_PANEL = "3";

    private final EmergencySettings settings;
    private final VBox view = new VBox(10);
    private final CheckboxField uiEmergencyMode;
    private final ComboBox<String> uiButtonPosition;

    public EmergencySettingsPresenter(EmergencySettings settings) {
        this.settings = settings;

        uiEmergencyMode = new CheckboxField(Globals.getLocalisedString("emergency_mode"));

        // The items are the raw codes, listed in the order left, right, top panel.
        uiButtonPosition = new ComboBox<>(FXCollections.observableArrayList(POSITION_LEFT, POSITION_RIGHT, POSITION_TOP_PANEL));
        // The converter gives the shown text of the list and of the button.
        uiButtonPosition.setConverter(new StringConverter<>() {
            @Override
            public String toString(String position) {
                // A null item shows as empty text, for example while nothing is selected.
                return position == null ? "" : positionTitle(position);
            }

            @Override
            public String fromString(String s) {
                // The combo is never made editable here, so no typed text has to be turned back
                // into a code.
                return null;
            }
        });

        view.setPadding(new Insets(20));
        HBox positionRow = new HBox(10, new Label(Globals.getLocalisedString("emergency_button_position")), uiButtonPosition);
        positionRow.setAlignment(Pos.CENTER_LEFT);
        view.getChildren().addAll(uiEmergencyMode, positionRow);
    }

    private static String positionTitle(String position) {
        switch (position) {
            case POSITION_LEFT:
                return Globals.getLocalisedString("emergency_button_left");
            case POSITION_TOP_PANEL:
                return Globals.getLocalisedString("emergency_button_top_panel");
            // The default branch covers "2" and any other value, which matches the fallback in
            // onInitialize.
            default:
                return Globals.getLocalisedString("emergency_button_right");
        }
    }

    @Override
    public String getTitle() {
        return Globals.getLocalisedString("emergency_settings");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // Only an exact "0" turns the box off; a missing value or any other text, such as "1",
        // leaves it checked.
        uiEmergencyMode.setSelected(!"0".equals(
                settings.getApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey())));
        String position = settings.getApplicationSetting(EmergencySettings.SettingsKeys.BUTTON_POSITION.getKey());
        // Anything but left or top panel is shown on the right, as PttComponent does.
        if (POSITION_LEFT.equals(position) || POSITION_TOP_PANEL.equals(position)) {
            uiButtonPosition.getSelectionModel().select(position);
        } else {
            uiButtonPosition.getSelectionModel().select(POSITION_RIGHT);
        }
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
        // Writes "1" for on, so any other non-zero value stored before becomes "1" once saved.
        boolean ok = settings.putApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey(),
                uiEmergencyMode.isSelected() ? "1" : "0");
        // Stores the selected code itself, for example "3" for the top panel, and &= keeps this
        // write running even if the first one failed.
        ok &= settings.putApplicationSetting(EmergencySettings.SettingsKeys.BUTTON_POSITION.getKey(),
                uiButtonPosition.getSelectionModel().getSelectedItem());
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
