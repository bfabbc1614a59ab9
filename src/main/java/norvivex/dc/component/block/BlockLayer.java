/*
 * A blocking overlay: a centred progress indicator above a label, on a pane that takes every mouse
 * event.
 */
package norvivex.dc.component.block;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A layer laid over a view while it loads: a progress indicator and a text, and the view below
 * takes no mouse input.
 */
public class BlockLayer extends StackPane {

    public BlockLayer(String text) {
        getStyleClass().add("block-layer");
        // Makes the transparent parts of the layer pickable too, so a click anywhere on it hits
        // the layer and not the view below.
        setPickOnBounds(true);

        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(48, 48);
        Label label = new Label(text);
        label.getStyleClass().add("block-layer-text");

        VBox box = new VBox(8, progress, label);
        box.setAlignment(Pos.CENTER);
        getChildren().add(box);

        // A filter runs before any child's handler, so consuming every mouse event here keeps it
        // from the indicator, the label and the handlers of parent nodes.
        addEventFilter(MouseEvent.ANY, MouseEvent::consume);
    }
}
