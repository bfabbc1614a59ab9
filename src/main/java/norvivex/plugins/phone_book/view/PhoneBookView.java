/*
 * Stacks an overlay pane above the content pane, so the filter and progress panels can float over
 * the table.
 */
package norvivex.plugins.phone_book.view;

import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The phone-book panel: the content (action bar and table) and, above it, an overlay for the filter
 * and progress panels. The overlay lets clicks through unless a panel is open.
 */
public class PhoneBookView extends StackPane {

    private final VBox content = new VBox();
    private final Pane overlay = new Pane();

    public PhoneBookView() {
        // With picking off its bounds, empty parts of the overlay pass clicks to the content
        // below, while its child panels still take them.
        overlay.setPickOnBounds(false);
        // Added last, so the overlay is on top.
        getChildren().addAll(content, overlay);
        getStylesheets().add(PhoneBookView.class.getResource("/css/plugins/phone_book/phone_book.css").toExternalForm());
    }

    public Pane getContent() {
        return content;
    }

    public Pane getOverlay() {
        return overlay;
    }
}
