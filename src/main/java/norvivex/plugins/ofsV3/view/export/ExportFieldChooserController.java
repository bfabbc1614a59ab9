/*
 * Opens a modal dialog with one check box per export field, in the map's iteration order, each
 * labeled with the titles OfsUtils gives for that field. On OK, the keys of unchecked boxes are
 * removed from the caller's own map before the callback runs. Any other way of closing changes
 * nothing and does not call the callback.
 */
package norvivex.plugins.ofsV3.view.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.util.OfsUtils;

/**
 * The field chooser of the CSV export: one check box per column of the field map. The fields left
 * unchecked are taken out of the map, then the callback runs; Cancel leaves the map as it is.
 */
public final class ExportFieldChooserController {
    private ExportFieldChooserController() {
    }

    public static void show(HashMap<Integer, Object> fields, Callback callback) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(OfsV3Plugin.getResourceByName("export_csv"));
        dialog.setHeaderText(OfsV3Plugin.getResourceByName("export_choose_fields"));
        // The dialog is owned by the main stage only when one exists, so it still opens without
        // one, just unparented.
        if (Globals.APP != null && Globals.APP.getStage() != null) {
            dialog.initOwner(Globals.APP.getStage());
        }
        Map<Integer, CheckBox> boxes = new LinkedHashMap<>();
        VBox list = new VBox(4);
        fields.forEach((key, field) -> {
            List<String> titles = new ArrayList<>();
            // One field can yield several titles, and the label joins them with commas; titles A
            // and B give "A, B".
            OfsUtils.exportObjectToTitle(field, titles, false);
            CheckBox box = new CheckBox(String.join(", ", titles));
            box.setSelected(true);
            boxes.put(key, box);
            list.getChildren().add(box);
        });
        dialog.getDialogPane().setContent(list);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // showAndWait blocks until the dialog closes, and only the OK result passes the filter.
        dialog.showAndWait().filter(ButtonType.OK::equals).ifPresent(ok -> {
            // Iterating the boxes rather than the map lets keys be removed from fields without a
            // concurrent modification error.
            boxes.forEach((key, box) -> {
                if (!box.isSelected()) {
                    fields.remove(key);
                }
            });
            callback.call();
        });
    }
}
