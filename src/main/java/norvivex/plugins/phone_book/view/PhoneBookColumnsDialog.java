/*
 * Lets the user pick which table columns are shown and in what order, working on private copies of
 * the given layout's order and hidden lists. Each column gets a row with a check box and two move
 * buttons. A move edits the order list and rebuilds every row through fill. Ticking or unticking a
 * box edits the hidden list and enables Save only while at least one column is shown. Save closes
 * the dialog and passes an unmodifiable snapshot of both lists to the handler set with setOnSave.
 */
package norvivex.plugins.phone_book.view;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.phone_book.ColumnLayout;
import norvivex.plugins.phone_book.PhoneBookPlugin;

/**
 * Chooses which columns the table shows and in what order: a row per column with a check box and
 * up/down buttons. Save hands the layout on; at least one column stays shown.
 */
public class PhoneBookColumnsDialog {

    static final String DIALOG_ID = "phone_book_columns_dialog";

    private final List<String> titles;
    /**
     * Column indices into titles, listed in display position order.
     */
    private final List<Integer> order;
    /**
     * Indices of unticked columns; each index is held at most once.
     */
    private final List<Integer> hidden;
    private final VBox rows = new VBox(4);
    private final VBox wrapper = new VBox(8);
    private final Button save = new Button(PhoneBookPlugin.getResourceByName("save"));
    /**
     * A do-nothing default, so Save works even if setOnSave is never called.
     */
    private Consumer<ColumnLayout> onSave = layout -> { };

    public PhoneBookColumnsDialog(ColumnLayout layout, List<String> titles) {
        this.titles = titles;
        // Copied, so moving and hiding touch the caller's layout only through the snapshot handed
        // to onSave.
        this.order = new ArrayList<>(layout.order());
        this.hidden = new ArrayList<>(layout.hidden());
        save.setOnAction(e -> {
            // The dialog is closed before the handler runs.
            close();
            onSave.accept(new ColumnLayout(List.copyOf(order), List.copyOf(hidden)));
        });
        Button cancel = new Button(PhoneBookPlugin.getResourceByName("cancel"));
        cancel.setOnAction(e -> close());
        wrapper.setPadding(new Insets(12));
        wrapper.getChildren().addAll(new Label(PhoneBookPlugin.getResourceByName("columns_title")), rows, new HBox(6, save, cancel));
        fill();
    }

    /**
     * Rebuilds every row from order, so after a move the boxes, labels and disabled move buttons
     * all match the new positions.
     */
    private void fill() {
        rows.getChildren().clear();
        for (int position = 0; position < order.size(); position++) {
            int column = order.get(position);
            CheckBox shown = new CheckBox(titles.get(column));
            shown.setSelected(!hidden.contains(column));
            shown.setPrefWidth(200);
            shown.selectedProperty().addListener((o, was, is) -> {
                if (is) {
                    // Boxed so that List.remove drops the value, not the element at that index:
                    // with hidden [3] and column 0, remove(0) would drop the 3.
                    hidden.remove(Integer.valueOf(column));
                } else if (!hidden.contains(column)) {
                    hidden.add(column);
                }
                // Save is off only when every column is hidden, e.g. 4 of 4.
                save.setDisable(hidden.size() >= order.size());
            });
            Button up = new Button("\u25B2");
            up.setDisable(position == 0);
            // A final copy of the loop variable, which the lambdas below need.
            int at = position;
            up.setOnAction(e -> move(at, at - 1));
            Button down = new Button("\u25BC");
            down.setDisable(position == order.size() - 1);
            down.setOnAction(e -> move(at, at + 1));
            rows.getChildren().add(new HBox(6, shown, up, down));
        }
    }

    private void move(int from, int to) {
        // Removes, then inserts at the target: order [2,0,1] with move(2,1) becomes [2,0], then
        // [2,1,0].
        order.add(to, order.remove(from));
        fill();
    }

    public void setOnSave(Consumer<ColumnLayout> onSave) {
        this.onSave = onSave;
    }

    private void close() {
        Globals.DIALOGS_SERVICE.closeMessageDialog(DIALOG_ID);
    }

    public Node getWrapper() {
        return wrapper;
    }
}
