/*
 * Lets an image view take part in pane layout. It reports itself as resizable, with zero minimum
 * size, the size it was made with as preferred size and no maximum. Every resize from a layout
 * pane becomes a new fit width and fit height.
 */
package norvivex.dc.journal.dialogs;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * An ImageView that layout panes can resize: its preferred size is the size it was made with,
 * and a resize sets the fit size.
 */
public class WrappedImageView extends ImageView {

    private final double prefWidth;
    private final double prefHeight;

    public WrappedImageView(Image image, double width, double height) {
        super(image);
        this.prefWidth = width;
        this.prefHeight = height;
        // The fit size starts at the preferred size, so the image has that size before any layout
        // pass.
        setFitWidth(width);
        setFitHeight(height);
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public double minWidth(double height) {
        return 0;
    }

    @Override
    public double minHeight(double width) {
        return 0;
    }

    @Override
    public double prefWidth(double height) {
        return prefWidth;
    }

    @Override
    public double prefHeight(double width) {
        return prefHeight;
    }

    @Override
    public double maxWidth(double height) {
        return Double.MAX_VALUE;
    }

    @Override
    public double maxHeight(double width) {
        return Double.MAX_VALUE;
    }

    /**
     * ImageView's own resize does nothing, so without this override layout could not size the
     * view. preserveRatio is left at its default of false here, so the image stretches to both
     * values.
     */
    @Override
    public void resize(double width, double height) {
        setFitWidth(width);
        setFitHeight(height);
    }
}
