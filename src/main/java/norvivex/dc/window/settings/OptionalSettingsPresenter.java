/*
 * Shows the main window's UI scale as a percentage drop-down and stores the choice in
 * OptionalSettings. The settings window calls onInitialize to fill the list from the stored value
 * and onSave to write the selection back. onSave also pushes the value into
 * NorvivexDCStage.scaleFactorProperty, so the new scale shows without a restart.
 */
package norvivex.dc.window.settings;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDCStage;
import norvivex.service.OptionalSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for the UI scale of the main window (OptionalSettings SCALE).
 */
public class OptionalSettingsPresenter implements SettingsPresenter {

    /**
     * The values are boxed Doubles so that the ObservableList<Double> built from them can be
     * searched with equals against the stored setting.
     */
    private static final Double[] SCALES = {0.75, 0.8, 0.9, 1.0, 1.1, 1.25, 1.5, 1.75, 2.0};

    private final OptionalSettings settings;
    private final VBox view = new VBox(10);
    private final ComboBox<Double> uiScale = new ComboBox<>();

    public OptionalSettingsPresenter(OptionalSettings settings) {
        this.settings = settings;

        // Each scale is shown as a rounded percentage; for example, 1.25 gives Math.round(125.0),
        // which is "125%", and 0.75 gives "75%".
        uiScale.setConverter(new StringConverter<>() {
            @Override
            public String toString(Double scale) {
                return scale == null ? "" : Math.round(scale * 100) + "%";
            }

            @Override
            public Double fromString(String s) {
                return null;
            }
        });

        view.setPadding(new Insets(20));
        HBox scaleRow = new HBox(10, new Label(Globals.getLocalisedString("optional_scale")), uiScale);
        scaleRow.setAlignment(Pos.CENTER_LEFT);
        view.getChildren().add(scaleRow);
    }

    @Override
    public String getTitle() {
        return Globals.getLocalisedString("optional_settings");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // A fresh list is built on every call, so adding a stored value never changes the shared
        // SCALES array.
        ObservableList<Double> scales = FXCollections.observableArrayList(SCALES);
        Double current = settings.getScaleSetting();
        // A stored scale that is not one of the steps stays selectable.
        if (!scales.contains(current)) {
            // For example, a stored 1.3 is appended and then sorted between 1.25 and 1.5, so the
            // list stays in ascending order.
            scales.add(current);
            FXCollections.sort(scales);
        }
        uiScale.setItems(scales);
        uiScale.getSelectionModel().select(current);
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
        Double scale = uiScale.getSelectionModel().getSelectedItem();
        // The scale is stored as its String.valueOf text, for example "1.25".
        boolean ok = settings.putApplicationSetting(OptionalSettings.SettingsKeys.SCALE.getKey(), String.valueOf(scale));
        // The main window follows this property; it is applied at once.
        NorvivexDCStage.scaleFactorProperty.set(scale);
        return ok;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        // No restart is needed because onSave applies the scale live through the stage property.
        return false;
    }
}
