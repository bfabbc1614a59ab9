/*
 * Shows an import run's progress as a bar with a "done / total" label over a dimmed backdrop that
 * covers the overlay once placeIn is called.
 */
package norvivex.plugins.phone_book.view;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The progress of an import run: a bar and "done / total", centred over the panel.
 */
public class PhoneBookProgressPanel extends VBox {

    private final ProgressBar bar = new ProgressBar(0);
    private final Label count = new Label();

    public PhoneBookProgressPanel() {
        super(6);
        setAlignment(Pos.CENTER);
        bar.setPrefWidth(300);
        getChildren().addAll(bar, count);
        setStyle("-fx-background-color: rgba(0,0,0,0.4);");
    }

    /** Makes the panel cover the overlay. */
    public void placeIn(Pane overlay) {
        // Bound, so the panel keeps covering the overlay when it is resized.
        prefWidthProperty().bind(overlay.widthProperty());
        prefHeightProperty().bind(overlay.heightProperty());
    }

    public void reset() {
        // An indeterminate bar until the first count arrives.
        bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        count.setText("");
    }

    public void at(int done, int total) {
        // 3 of 12 gives 0.25. A total of 0 shows a full bar and avoids dividing by zero.
        bar.setProgress(total > 0 ? (double) done / total : 1);
        count.setText(done + " / " + total);
    }
}
