/*
 * Builds a loading indicator from two stacked children: a progress ring set to `size` square, and
 * a region half that size. The region is clipped to the SVG path found under `iconName` in
 * `Globals.SVG_BUNDLE`. Both are tinted with the same colour.
 */
package norvivex.dc.component;

import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;


/**
 * Shown while something loads: the icon over a running progress ring of the given size.
 */
public class PreloaderToolPane extends StackPane {

    public PreloaderToolPane(int size, Color color, String iconName) {
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(size, size);
        progress.setMaxSize(size, size);
        // `Color.toString()` gives "0xRRGGBBAA", and `substring(2, 8)` keeps only "RRGGBB", so
        // alpha is dropped. For example, 0xff0000ff becomes "#ff0000".
        progress.setStyle(String.format("-fx-progress-color: #%s;", color.toString().substring(2, 8)));
        SVGPath shape = new SVGPath();
        shape.setContent(Globals.SVG_BUNDLE.getString(iconName));
        Region icon = new Region();
        icon.setShape(shape);
        icon.setMaxSize(size / 2.0, size / 2.0);
        icon.setStyle(String.format("-fx-background-color: #%s;", color.toString().substring(2, 8)));
        getChildren().addAll(progress, icon);
    }
}
