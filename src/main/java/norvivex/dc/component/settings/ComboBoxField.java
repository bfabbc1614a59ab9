/*
 * Puts a full-width combo box in a vertical box, optionally under a caption, and passes item,
 * cell, converter and selection calls through to it. Callers never reach the control itself.
 * Selection reads and writes go through the combo box's selection model, and setListener attaches
 * to that model's selected-item property.
 */
package norvivex.dc.component.settings;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * A settings row: an optional label above a combo box.
 */
public class ComboBoxField<T> extends VBox {

    private final ComboBox<T> comboBox = new ComboBox<>();

    public ComboBoxField() {
        setSpacing(4);
        // Lets the box stretch to the row's width instead of keeping its preferred width.
        comboBox.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(comboBox);
    }

    public ComboBoxField(String text) {
        this();
        // addFirst puts the caption above the combo box that the no-argument constructor already
        // added.
        getChildren().addFirst(new Label(text));
    }

    public void setItems(List<T> items) {
        // An observable list is used as it is, so later changes to it show in the box. Any other
        // list is copied, so later changes to the original do not show.
        comboBox.setItems(items instanceof ObservableList<T> observable ? observable : FXCollections.observableArrayList(items));
    }

    public ObservableList<T> getItems() {
        return comboBox.getItems();
    }

    public void setCellFactory(Callback<ListView<T>, ListCell<T>> cellFactory) {
        comboBox.setCellFactory(cellFactory);
    }

    public void setButtonCell(ListCell<T> cell) {
        comboBox.setButtonCell(cell);
    }

    public void setConverter(StringConverter<T> converter) {
        comboBox.setConverter(converter);
    }

    public void selectFirst() {
        comboBox.getSelectionModel().selectFirst();
    }

    public void select(T item) {
        comboBox.getSelectionModel().select(item);
    }

    public void addItem(T item) {
        comboBox.getItems().add(item);
    }

    public T getSelectedItem() {
        return comboBox.getSelectionModel().getSelectedItem();
    }

    /**
     * Each call adds another listener, and earlier ones stay attached. Listeners fire on every
     * selection change, including those made through select and selectFirst.
     */
    public void setListener(ChangeListener<T> listener) {
        comboBox.getSelectionModel().selectedItemProperty().addListener(listener);
    }
}
