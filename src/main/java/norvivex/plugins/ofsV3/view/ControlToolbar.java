/*
 * Builds the tool bar shown below the issue list. Each button forwards its click to one action of
 * OfsV3PluginView. The last item is a progress display that bulk operations drive through
 * getUiProgress. free drops the view reference and removes every item, so no button is left in the
 * bar after it.
 */
package norvivex.plugins.ofsV3.view;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

/**
 * The tool bar under the issue list: create, edit, copy and delete issues, CSV import and export,
 * and the progress of a running bulk operation.
 */
public class ControlToolbar extends ToolBar {

    /**
     * Not final because free sets it to null; the button lambdas read this field when clicked, not
     * when built.
     */
    private OfsV3PluginView view;
    private final Progress uiProgress = new Progress();

    public ControlToolbar(OfsV3PluginView view) {
        this.view = view;
        getStyleClass().add("background");
        getItems().addAll(
                new ToolbarButton("create_issue", e -> this.view.createIssue()),
                new ToolbarButton("edit_issue", e -> this.view.editIssue()),
                new ToolbarButton("copy_issue", e -> this.view.copyIssue()),
                new ToolbarButton("delete_selected", e -> this.view.deleteSelectedIssues()),
                new ToolbarButton("delete_all", e -> this.view.deleteAllIssues(null)),
                new ToolbarButton("import_csv", e -> this.view.importCSV()),
                new ToolbarButton("export_csv", e -> this.view.exportCSV()),
                new ToolbarButton("replace_from_csv", e -> this.view.replaceAllFromCSV()),
                uiProgress);
    }

    public Progress getUiProgress() {
        return uiProgress;
    }

    public void free() {
        view = null;
        getItems().clear();
    }

    /**
     * "prefix value / max" and a bar; hidden until an operation shows it.
     */
    public static class Progress extends HBox {
        private final Label label = new Label();
        private final ProgressBar bar = new ProgressBar(0);
        private String prefix = "";
        /**
         * A maxValue of zero or less switches the display to the prefix alone and an indeterminate
         * bar.
         */
        private int maxValue;
        private int currentValue;

        Progress() {
            // Five pixels between label and bar and ten to the left of the box. The display starts
            // hidden and nothing in this class shows it, so the operation must call
            // setVisible(true).
            super(5);
            setAlignment(Pos.CENTER_LEFT);
            setPadding(new Insets(0, 0, 0, 10));
            getChildren().addAll(label, bar);
            setVisible(false);
        }

        public void setProgressLabelPrefix(String prefix) {
            this.prefix = prefix;
            update();
        }

        public void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
            update();
        }

        public void setCurrentValue(int currentValue) {
            this.currentValue = currentValue;
            update();
        }

        /**
         * Each setter redraws at once, so a caller that sets max and then current briefly shows
         * the state in between. With max 10 and current 3, the label reads "prefix 3 / 10" and the
         * bar sits at 0.3.
         */
        private void update() {
            label.setText(maxValue > 0 ? String.format("%s %d / %d", prefix, currentValue, maxValue) : prefix);
            // The double cast matters: integer division 3 / 10 would give 0 and leave the bar
            // empty.
            bar.setProgress(maxValue > 0 ? (double) currentValue / maxValue : ProgressBar.INDETERMINATE_PROGRESS);
        }
    }
}
