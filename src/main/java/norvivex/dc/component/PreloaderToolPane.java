/*
 * A stack pane that holds a progress indicator, sized and coloured from the constructor's
 * arguments.
 */
package norvivex.dc.component;

import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;


/**
 * Shown while something loads: the icon over a running progress ring of the given size.
 */
public class PreloaderToolPane extends StackPane {

    public PreloaderToolPane(int size, Color color, String iconName) {
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(size, size);
        progress.setMaxSize(size, size);
        // Color.toString gives 0xrrggbbaa, so characters 2 to 8 keep rrggbb and drop the prefix
        // and the alpha: red gives #ff0000.
        progress.setStyle(String.format("-fx-progress-color: #%s;", color.toString().substring(2, 8)));
        getChildren().add(progress);
    }
}
