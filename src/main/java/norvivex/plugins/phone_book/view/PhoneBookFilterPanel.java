/*
 * Shows one column's filter: a search field reported on every keystroke, and a list of the
 * column's values where choosing one reports it as the exact-value filter. Callers wire the four
 * handlers, fill the panel with show, and position it with placeUnder. The filling flag keeps
 * these changes made by code from firing the handlers, so only user actions reach the caller.
 */
package norvivex.plugins.phone_book.view;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import norvivex.plugins.phone_book.PhoneBookPlugin;

/**
 * The filter panel of one column: a search text (substring filter, applied as typed) and the
 * column's values (a click filters on that exact value; "All values" clears it).
 */
public class PhoneBookFilterPanel extends VBox {

    private final TextField search = new TextField();
    private final ListView<String> values = new ListView<>();
    private final Button clear = new Button(PhoneBookPlugin.getResourceByName("filter_clear"));
    private final Button close = new Button(PhoneBookPlugin.getResourceByName("close"));
    private Consumer<String> onSearch = s -> { };
    private Runnable onClearValue = () -> { };
    private Consumer<String> onValueChosen = s -> { };
    private Runnable onClose = () -> { };
    /**
     * True while show writes the text, the items and the selection, so the listeners stay silent.
     */
    private boolean filling;

    public PhoneBookFilterPanel() {
        super(6);
        getStyleClass().add("phone-book-filter-panel");
        setPadding(new Insets(8));
        setStyle("-fx-background-color: -grey_2, -grey_1; -fx-background-insets: 0, 1;");
        search.setPromptText(PhoneBookPlugin.getResourceByName("filter_search"));
        search.textProperty().addListener((o, old, text) -> {
            if (!filling) {
                onSearch.accept(text);
            }
        });
        values.setPrefSize(220, 180);
        values.getSelectionModel().selectedItemProperty().addListener((o, old, value) -> {
            // Null is ignored: clearing the selection or replacing the items fires the listener
            // with null, which is not a choice.
            if (!filling && value != null) {
                onValueChosen.accept(value);
            }
        });
        clear.setOnAction(e -> {
            // The listener ignores the null this produces, so onClearValue is the only callback
            // for a clear.
            values.getSelectionModel().clearSelection();
            onClearValue.run();
        });
        close.setOnAction(e -> onClose.run());
        getChildren().addAll(search, values, new HBox(6, clear, close));
        // Consumed so a click inside the panel does not reach handlers further up, such as one
        // closing the panel.
        setOnMouseClicked(e -> e.consume());
    }

    public void setOnSearch(Consumer<String> onSearch) {
        this.onSearch = onSearch;
    }

    public void setOnClearValue(Runnable onClearValue) {
        this.onClearValue = onClearValue;
    }

    public void setOnValueChosen(Consumer<String> onValueChosen) {
        this.onValueChosen = onValueChosen;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /** Fills the panel: the values to choose from, the current search text and chosen value. */
    public void show(List<String> choices, String text, String chosen) {
        filling = true;
        search.setText(text != null ? text : "");
        // Replacing the items before selecting means the chosen value can be found in the new
        // list.
        values.getItems().setAll(choices);
        if (chosen != null) {
            values.getSelectionModel().select(chosen);
        }
        filling = false;
    }

    /** Places the panel in the overlay right below the button. */
    public void placeUnder(Button anchor, Pane overlay) {
        // The anchor's bounds are converted from its own coordinates to scene coordinates, then to
        // the overlay's.
        Bounds bounds = overlay.sceneToLocal(anchor.localToScene(anchor.getBoundsInLocal()));
        // Keeps the panel inside the overlay: with width 500, panel width 240 and anchor x 400, x
        // becomes min(400, 260) = 260. If the overlay is narrower than the panel, x is 0.
        double x = Math.max(0, Math.min(bounds.getMinX(), overlay.getWidth() - prefWidth(-1)));
        relocate(x, bounds.getMaxY());
    }

    public void focusSearch() {
        search.requestFocus();
    }

    TextField searchField() {
        return search;
    }

    ListView<String> valueList() {
        return values;
    }
}
