/*
 * Builds tool bar buttons with a text and an action, and optionally a fixed-size icon drawn by
 * giving a Region an SVG shape.
 */
package norvivex.dc.component.button;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;

/**
 * A text button of a tool bar or button bar, optionally with an SVG icon whose colour is the
 * graphic's background colour.
 */
public class ToolButton extends Button {

    /**
     * Width and height of the icon region.
     */
    private static final double ICON_SIZE = 14;

    public ToolButton(String text, EventHandler<ActionEvent> handler) {
        super(text);
        getStyleClass().add("tool-button");
        setOnAction(handler);
    }

    /**
     * @param textKey key of the text in the bundle
     * @param svgKey  key of the icon in the SVG bundle
     */
    public ToolButton(ResourceBundle bundle, String textKey, EventHandler<ActionEvent> handler, String svgKey) {
        // A missing key in either bundle makes getString throw MissingResourceException, and then
        // the button is not created.
        this(bundle.getString(textKey), handler);
        SVGPath shape = new SVGPath();
        shape.setContent(Globals.SVG_BUNDLE.getString(svgKey));
        Region icon = new Region();
        icon.getStyleClass().add("tool-button-icon");
        // A Region with a shape fills that shape with its background, so the icon's colour follows
        // the tool-button-icon style.
        icon.setShape(shape);
        icon.setMinSize(ICON_SIZE, ICON_SIZE);
        icon.setPrefSize(ICON_SIZE, ICON_SIZE);
        // Minimum, preferred and maximum sizes are equal, so layout can never stretch or shrink
        // the icon away from 14 by 14.
        icon.setMaxSize(ICON_SIZE, ICON_SIZE);
        setGraphic(icon);
    }
}
