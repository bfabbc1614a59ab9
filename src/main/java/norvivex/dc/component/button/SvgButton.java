/*
 * A button that shows one SVGPath as its graphic and keeps reusing that same path node when the
 * icon changes.
 */
package norvivex.dc.component.button;

import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * A button whose graphic is an SVG path; an empty path leaves the button without a graphic.
 */
public class SvgButton extends Button {

    private final SVGPath icon = new SVGPath();

    public SvgButton(String svg) {
        getStyleClass().add("svg-button");
        icon.getStyleClass().add("svg-button-icon");
        icon.setContent(svg);
        // With an empty path the button has no graphic, so it is laid out as text only.
        setGraphic(svg.isEmpty() ? null : icon);
    }

    /**
     * Replaces the icon path and paints it with the given colours.
     */
    public void updateSvgIcon(String svg, Color fill, Color stroke, int strokeWidth) {
        icon.setContent(svg);
        icon.setFill(fill);
        icon.setStroke(stroke);
        icon.setStrokeWidth(strokeWidth);
        // Same rule as in the constructor: an empty path removes the graphic, although the colours
        // are still stored on the path.
        setGraphic(svg.isEmpty() ? null : icon);
    }
}
