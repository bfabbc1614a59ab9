/*
 * Builds a JavaFX panel with a sorted, editable table of SIP role items and a row of buttons below
 * it. The table has four columns: name, number, a role-state control and a single-choice radio.
 * All changes go into dataList, and the table shows it through sortedList. A list listener on
 * dataList keeps the off, passive and active partitions and selectedItem in step as items are
 * added, removed or changed. Export writes the items to a JSON file with Gson. Import replaces
 * dataList from such a file and then calls the import callback. blockRoleUI and unblockRoleUI swap
 * the table for a loading layer on the FX thread and are meant to be called in pairs.
 */
package norvivex.plugins.sip_bridge.view;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.component.block.BlockLayer;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.model.VCard;

/**
 * Callers get the same final list and property instances through the getters, so bindings and
 * listeners they attach stay valid for the life of the view.
 */
public class SipRoleTableView {

    private static final Logger logger =
            LoggerFactory.getLogger(SipRoleTableView.class.getName());

    /**
     * Child order matters: the table (or the block layer that replaces it) is placed first and
     * buttonBox after it, which is why block and unblock insert with addFirst.
     */
    private final VBox view = new VBox();
    private final TableView<SipRoleItem> tableView = new TableView<>();
    /**
     * The only list that is mutated; sortedList is a read-only, name-ordered view of it, and the
     * table's selection indices refer to that view.
     */
    private final ObservableList<SipRoleItem> dataList = FXCollections.observableArrayList();
    /**
     * Appending "" turns a null name on either side into the text "null" before comparing.
     */
    private final SortedList<SipRoleItem> sortedList =
            new SortedList<>(dataList, (o1, o2) -> (o1.getName()+"").compareTo(o2.getName()+""));
    /**
     * Shared by the radio buttons of every row, so the UI shows at most one selected radio at a
     * time.
     */
    private final ToggleGroup radioToggleGroup = new ToggleGroup();

    /**
     * offItems, passiveItems and activeItems are rebuilt from scratch by updateStateLists whenever
     * dataList or any item's role state changes.
     */
    private final ObservableList<SipRoleItem> offItems = FXCollections.observableArrayList();
    private final ObservableList<SipRoleItem> passiveItems = FXCollections.observableArrayList();
    private final ObservableList<SipRoleItem> activeItems = FXCollections.observableArrayList();

    /**
     * Holds the item whose selected flag is true, or null when none is; kept up to date by the
     * per-item listeners added in the constructor.
     */
    private final ObjectProperty<SipRoleItem> selectedItem =
            new SimpleObjectProperty<>();

    private final Button bAdd;
    private final Button bRemove;
    private final Button bExport;
    private final Button bImport;

    private final HBox buttonBox;

    /**
     * Non-null exactly while the UI is blocked; blockRoleUI and unblockRoleUI use it to ignore a
     * repeated call.
     */
    private BlockLayer blockLayer;

    private final Callback importReceiver;
    /**
     * Decides whether the table can be edited and which buttons are shown. The add, remove and
     * import handlers also check it.
     */
    private final boolean editable;
    public SipRoleTableView(Callback importReceiver, boolean editable) {

        this.importReceiver = importReceiver;
        this.editable = editable;
        // Настрой TableView
        tableView.setItems(sortedList);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setEditable(editable);

        // The header row exists only once the skin has been created, so the lookup runs in the
        // skin listener. Before that it would find nothing and the fixed 40-pixel height would
        // never be applied.
        tableView.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                TableHeaderRow header = (TableHeaderRow) tableView.lookup("TableHeaderRow");
                if (header != null) {
                    header.setPrefHeight(40);
                    header.setMinHeight(40);
                    header.setMaxHeight(40);
                }
            }
        });
        // Фабрика строк со стилями по состоянию роли
        tableView.setRowFactory(tv -> {
            // The table reuses rows for different items as it scrolls, so each row remembers the
            // item it shows and moves its state listener along with it.
            TableRow<SipRoleItem> row = new TableRow<>() {
                private SipRoleItem currentItem = null;
                // Kept in a field so that removeListener gets the same instance that was added; a
                // fresh method reference on each call would not match and the old listener would
                // stay attached.
                private final InvalidationListener stateListener = this::onStateChanged;

                @Override
                protected void updateItem(SipRoleItem item, boolean empty) {
                    super.updateItem(item, empty);

                    // Удаляем старые стили
                    getStyleClass().removeAll("state_off", "state_active", "state_passive", "row");

                    // Удаление слушателей из предыдущего item
                    if (currentItem != null) {
                        // Without detaching, a state change on an item this row no longer shows
                        // would restyle the row for the wrong item.
                        currentItem.roleStateProperty().removeListener(stateListener);
                    }

                    // Stored even when null, so the next update does not try to detach again and
                    // onStateChanged does nothing for an empty row.
                    currentItem = item;

                    if (!empty && item != null) {
                        // Подписка на изменения
                        item.roleStateProperty().addListener(stateListener);
                        updateRowStyle(item);
                    } else {
                        setStyle(""); // Сбрасываем, если нет item
                    }
                }

                // Reapplies the style classes when the displayed item's role state changes while
                // the row is still bound to it.
                private void onStateChanged(Observable obs) {
                    if (currentItem != null) {
                        getStyleClass().removeAll("state_off", "state_active", "state_passive", "row");
                        updateRowStyle(currentItem);
                    }
                }

                private void updateRowStyle(SipRoleItem item) {
                    // Maps OFF, ACTIVE and PASSIVE to their style classes; a state outside these
                    // three gets only the "row" class.
                    if (item.getRoleState() == SipRoleItem.RoleState.OFF) {
                        getStyleClass().addAll("role_state_control", "state_off");
                    } else if (item.getRoleState() == SipRoleItem.RoleState.ACTIVE) {
                        getStyleClass().addAll("role_state_control", "state_active");
                    } else if (item.getRoleState() == SipRoleItem.RoleState.PASSIVE) {
                        getStyleClass().addAll("role_state_control", "state_passive");
                    }

                    getStyleClass().addAll("row");
                }
            };
            return row;
        });

        // Клмнки
        TableColumn<SipRoleItem, String> nameColumn = new TableColumn<>(SipBridgePlugin.getResourceByName("col_role_identification"));
        // PropertyValueFactory finds the "name" property or getter by reflection each time a cell
        // needs its value.
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        // The preferred widths add up to 0.25 + 0.25 + 0.25 + 0.05 = 0.8 of the table width. The
        // constrained resize policy spreads the rest across the columns.
        nameColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));
        nameColumn.setEditable(editable);
        nameColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // An empty-string name shows a localized hint in the dimmer colour. This is display text
        // only; the item's value stays "", and editing starts from "" because the base cell reads
        // getItem.
        nameColumn.setCellFactory(col -> new AutoCommitTextFieldTableCell<>() {

            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // A null value is handled like an empty cell, so no hint is shown for it.
                if (!empty && item != null) {
                    if (StringUtils.isEmpty(item)) {
                        setText(SipBridgePlugin.getResourceByName("enter_name_here"));
                        setStyle("-fx-text-fill: -secondary-4;");
                    } else {
                        setText(item);
                        setStyle("-fx-text-fill: -secondary-6;");
                    }
                }  else {
                    setText(null);
                    setGraphic(null);
                }
            }

        });

        // Writes the edited text back to the item. dataList has no extractor, so renaming does not
        // fire a list change, and sortedList does not move the row until the list changes in some
        // other way.
        nameColumn.setOnEditCommit(event -> {
            SipRoleItem item = event.getRowValue();
            item.setName( event.getNewValue());
        });


        TableColumn<SipRoleItem, String> numberColumn = new TableColumn<>(SipBridgePlugin.getResourceByName("col_phone_number"));
        numberColumn.setEditable(editable);
        numberColumn.setCellValueFactory(new PropertyValueFactory<>("number"));
        numberColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));

        numberColumn.setCellFactory(col -> new AutoCommitTextFieldTableCell<>());

        // Same scheme as the name column, with the SIP number hint as the placeholder.
        numberColumn.setCellFactory(col -> new AutoCommitTextFieldTableCell<>() {

            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    if (StringUtils.isEmpty(item)) {
                        setText(SipBridgePlugin.getResourceByName("enter_sip_number_here"));
                        setStyle("-fx-text-fill: -secondary-4;");
                    } else {
                        setText(item);
                        setStyle("-fx-text-fill: -secondary-6;");
                    }
                }  else {
                    setText(null);
                    setGraphic(null);
                }
            }

        });

        numberColumn.setOnEditCommit(event -> {
            SipRoleItem item = event.getRowValue();
            item.setNumber( event.getNewValue());
        });

        TableColumn<SipRoleItem, SipRoleItem.RoleState> roleStateColumn =
                new TableColumn<>(SipBridgePlugin.getResourceByName("col_role_identification"));
        roleStateColumn.setResizable(true);
        // Not editable through table editing; state changes reach the item only through the
        // RoleStateControl listener below.
        roleStateColumn.setEditable(false);
        roleStateColumn.setCellValueFactory(new PropertyValueFactory<>("roleState"));
        roleStateColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));

        roleStateColumn.setCellFactory(col -> new TableCell<>() {
            private final RoleStateControl roleStateControl = new RoleStateControl();
            private SipRoleItem currentItem = null;

            {
                // Pushes each value the user picks in the control into the row's item.
                roleStateControl.stateProperty().addListener((obs, oldVal, newVal) -> {
                    if (currentItem != null) {
                        currentItem.setRoleState(newVal);
                    }
                });
            }

            @Override
            protected void updateItem(SipRoleItem.RoleState state, boolean empty) {
                super.updateItem(state, empty);
                // currentItem is assigned before setState is called. If setState fires the
                // listener, the write then goes to this row's own item and not to the one the cell
                // showed before. A null state is shown as OFF, and if that changes the control,
                // OFF is written back to the item.
                currentItem = getTableRow() != null ? getTableRow().getItem() : null;
                if (!empty && currentItem != null) {
                    roleStateControl.setState(state != null ? state : SipRoleItem.RoleState.OFF);
                    setGraphic(roleStateControl);
                    setAlignment(Pos.CENTER);
                } else {
                    setGraphic(null);
                }
            }
        });

        TableColumn<SipRoleItem, Boolean> radioColumn =
                new TableColumn<>(SipBridgePlugin.getResourceByName("col_main_my_functions"));
        radioColumn.setResizable(true);
        radioColumn.setEditable(false);
        radioColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(0.05));

        // Bound to the item's "selected" flag; the radio marks the single chosen item that
        // selectedItem reports.
        radioColumn.setCellValueFactory(new PropertyValueFactory<>("selected"));

        radioColumn.setCellFactory(col -> new TableCell<>() {
            private final RadioButton radioButton = new RadioButton();
            // A radio button in a toggle group cannot be deselected by clicking it. Recording its
            // state at press time lets the click handler tell a click on the already-selected
            // radio apart from a click that selects it.
            private boolean wasSelectedBeforeClick = false;

            {
                radioButton.setToggleGroup(radioToggleGroup);


                // Запоминаем состояние при нажатии (MOUSE_PRESSED)
                radioButton.setOnMousePressed(e -> {
                    wasSelectedBeforeClick = radioButton.isSelected();
                });


                // Клик: если был выбран — снимаем выбор
                radioButton.setOnMouseClicked(e -> {
                    SipRoleItem item = getTableRow() != null ? getTableRow().getItem() : null;
                    if (item != null && wasSelectedBeforeClick) {
                        // Только если был выбран — снимаем
                        radioToggleGroup.selectToggle(null);
                        item.setSelected(false);
                    }
                });

                // Обычный выбор (мышь, клавиатура)
                radioButton.setOnAction(e -> {
                    SipRoleItem item = getTableRow() != null ? getTableRow().getItem() : null;
                    if (item != null) {
                        item.setSelected(radioButton.isSelected());
                    }
                });
            }

            @Override
            protected void updateItem(Boolean selected, boolean empty) {
                super.updateItem(selected, empty);
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    // A null flag shows as unselected; setting a grouped radio to selected also
                    // deselects whichever radio was selected before.
                    radioButton.setSelected(selected != null && selected);
                    setGraphic(radioButton);
                } else {
                    setGraphic(null);
                }
            }
        });


        // Добавляем колонки в таблицу
        tableView.getColumns().addAll(
                nameColumn,
                numberColumn,
                roleStateColumn,
                radioColumn

        );

        // Таблица и кнопки
        view.getChildren().add(tableView);
        bAdd = new Button(Globals.getLocalisedString("add"));
        bAdd.setId("role_add");
        bAdd.setOnAction(this::onAddAction);

        bRemove = new Button(Globals.getLocalisedString("remove"));
        bRemove.setId("role_remove");
        bRemove.setOnAction(this::onRemoveAction);

        bExport = new Button(SipBridgePlugin.getResourceByName("export"));
        bExport.setId("role_export");
        bExport.setOnAction(this::onExportAction);

        bImport = new Button(SipBridgePlugin.getResourceByName("import"));
        bImport.setId("role_import");
        bImport.setOnAction(this::onImportAction);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // In read-only mode only export is offered, pushed to the right by the spacer.
        buttonBox = editable ? new HBox(bAdd, bRemove, spacer, bExport, bImport) :
                new HBox(spacer, bExport);
        view.getChildren().add(buttonBox);




        // Слушатель изменений состояния
        dataList.addListener((ListChangeListener<SipRoleItem>) change -> {
            while (change.next()) {
                // Removing the selected item clears selectedItem, but the removed item's own
                // selected flag is left as it was.
                if (change.wasRemoved() && change.getRemoved().contains(selectedItem.get())) {
                    selectedItem.set(null);
                }
                if (change.wasAdded()) {
                    for (SipRoleItem item : change.getAddedSubList()) {
                        item.roleStateProperty().addListener((obs, oldVal, newVal) -> {
                            updateStateLists();
                        });
                        // Keeps single selection across the whole list, including rows that are
                        // not rendered. Example: A is selected and B becomes selected. The loop
                        // sets A to false, A's listener sees that A is selectedItem and sets
                        // selectedItem to null, and then selectedItem is set to B.
                        item.selectedProperty().addListener((obs, oldVal, newVal) -> {
                            if (newVal) {
                                for (SipRoleItem other : dataList) {
                                    if (other != item) {
                                        other.setSelected(false);
                                    }
                                }
                                selectedItem.set(item);
                            } else if (item == selectedItem.get()) {
                                selectedItem.set(null);
                            }
                        });
                    }
                }
            }
            updateStateLists(); // и при удалении тоже
        });

        tableView.getStyleClass().add("role_list");
    }

    /**
     * Does nothing if the dialog is cancelled. Items are written in dataList insertion order, not
     * the sorted display order. Write errors are only logged.
     */
    private void onExportAction(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(SipBridgePlugin.getResourceByName("export"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("role_settings.json");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("json", "*.json")
        );

        // The view must already be in a scene, which holds whenever its button can be clicked.
        File file = fileChooser.showSaveDialog(view.getScene().getWindow());
        try {
            if (file != null) {
                Collection<SipRoleItemSerializable> data =
                        getDataList().stream()
                                .map(i-> new SipRoleItemSerializable(i.getVcard(),
                                                                     i.getRoleState(),
                                                                     i.isSelected()))
                                .toList();

                Gson gson = new Gson();
                String asJson = gson.toJson(data);
                // Replaces any existing file at the chosen path with the JSON text, written as
                // UTF-8.
                Files.writeString(file.getAbsoluteFile().toPath(), asJson);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    /**
     * Does nothing in read-only mode or if the dialog is cancelled. Only IOException is caught and
     * logged here.
     */
    private void onImportAction(ActionEvent actionEvent) {

        if (!editable) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(SipBridgePlugin.getResourceByName("import"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("role_settings.json");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("json", "*.json")
        );

        File file = fileChooser.showOpenDialog(view.getScene().getWindow());
        try {
            if (file != null) {

                Gson gson = new Gson();
                String inJson = Files.readString(file.getAbsoluteFile().toPath());

                List<SipRoleItemSerializable>  newList = gson.fromJson(inJson,
                        new TypeToken<List<SipRoleItemSerializable>>(){}.getType());


                Map<Integer, VCard> baseMap = newList.stream()
                        .collect(Collectors.toMap(obj -> obj.getvCard().getId(), obj -> obj.getvCard()));

                // Clearing fires a removal change, which resets selectedItem and empties the
                // partitions before the new items arrive.
                getDataList().clear();
                view.getChildren().remove(tableView);

                for (SipRoleItemSerializable item : newList) {
                    SipRoleItem sri = new SipRoleItem(item.getvCard());
                    // The item is added before its state and flag are set, so the listeners
                    // attached by the list listener react to both settings.
                    getDataList().add(sri);

                    // Any state other than ACTIVE or PASSIVE, including a missing state, becomes
                    // OFF.
                    boolean active = item.getRoleState() == SipRoleItem.RoleState.ACTIVE;
                    boolean passive = item.getRoleState() == SipRoleItem.RoleState.PASSIVE;

                    sri.setRoleState(active
                            ? SipRoleItem.RoleState.ACTIVE
                            : passive
                            ? SipRoleItem.RoleState.PASSIVE
                            : SipRoleItem.RoleState.OFF);

                    // Because the item is already in the list, single selection is enforced as
                    // items load. If the file marks A and then B as selected, loading B clears A,
                    // so the last marked item wins.
                    sri.setSelected(item.getSelected());

                    // Resets fields on the VCard instance that was just handed to the new item:
                    // title becomes empty, etag and id are cleared, and uid is set to
                    // System.nanoTime in hexadecimal.
                    item.getvCard().title="";
                    item.getvCard().setEtag(null);
                    item.getvCard().setId(null);
                    item.getvCard().uid = Long.toHexString(System.nanoTime());

                }

                // Called once, after every imported item has been added and configured.
                importReceiver.call();

            }
        } catch (IOException e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    /**
     * No selection gives -1. sortedList always has the same size as dataList, so the bound check
     * also holds for the sorted index.
     */
    private void onRemoveAction(ActionEvent actionEvent) {

        if (!editable) {
            return;
        }
        int i = tableView.getSelectionModel().getSelectedIndex();

        if (i<0 || i >= dataList.size()) {
            return;
        }

        // Индекс выделения относится к отсортированному списку
        dataList.remove(sortedList.getSourceIndex(i));
    }

    private void onAddAction(ActionEvent actionEvent) {

        if (!editable) {
            return;
        }
        // The default name uses the current size plus one: with three items the new one is
        // "role_4". After a removal the same name can come up again. The empty number makes the
        // cell show its hint.
        dataList.add(new SipRoleItem("role_"+(dataList.size()+1), ""));
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Every item needs a non-null role state, because a switch on a null enum throws
     * NullPointerException.
     */
    private void updateStateLists() {
        offItems.clear();
        passiveItems.clear();
        activeItems.clear();

        for (SipRoleItem item : dataList) {
            switch (item.getRoleState()) {
                case OFF -> offItems.add(item);
                case PASSIVE -> passiveItems.add(item);
                case ACTIVE -> activeItems.add(item);
            }
        }
    }

    public TableView<SipRoleItem> getTableView() {
        return tableView;
    }

    /**
     * Returns the live source list; changes made through it go through the same listener as
     * changes from the buttons.
     */
    public ObservableList<SipRoleItem> getDataList() {
        return dataList;
    }

    public ObservableList<SipRoleItem> getOffItems() {
        return offItems;
    }

    public ObservableList<SipRoleItem> getPassiveItems() {
        return passiveItems;
    }

    public ObservableList<SipRoleItem> getActiveItems() {
        return activeItems;
    }

    public ObjectProperty<SipRoleItem> selectedItemProperty() {
        return selectedItem;
    }

    public SipRoleItem getSelectedItem() {
        return selectedItem.get();
    }

    public Node getView() {
        return this.view;
    }

    /**
     * Synchronized with unblockRoleUI so that blockLayer is read and written consistently from any
     * thread. The scene changes are posted with runLater, so this method can be called off the FX
     * thread.
     */
    public synchronized void blockRoleUI() {
        if (blockLayer != null)
            return;
        BlockLayer bl = new BlockLayer(OfsV3Plugin.getResourceByName("loading"));
        blockLayer = bl;
        Platform.runLater(() -> {
            ObservableList<Node> children = view.getChildren();
            children.remove(tableView);
            if (!children.contains(bl)) {
                // Placed first so the loading layer sits where the table was, above the hidden
                // button box.
                children.addFirst(bl);
            }
            buttonBox.setVisible(false);
        });
    }


    /**
     * Copies the layer into a local variable before clearing the field. The posted task then
     * removes exactly the layer that was shown, even if a new block starts before it runs.
     * runLater tasks run in order, so that block's removal of the table comes after this
     * re-insert.
     */
    public synchronized void unblockRoleUI() {
        BlockLayer bl = blockLayer;
        if (bl == null)
            return;
        blockLayer = null;
        Platform.runLater(() -> {
            ObservableList<Node> children = view.getChildren();
            children.remove(bl);
            if (!children.contains(tableView)) {
                children.addFirst(tableView);
            }
            buttonBox.setVisible(true);
        });
    }


    /**
     * A text cell that commits on Enter, on focus loss, and when the table cancels the edit; only
     * Escape discards the typed text.
     */
    public static class AutoCommitTextFieldTableCell<S> extends TableCell<S, String> {

        private TextField textField;

        /**
         * True only while commitEdit runs. A cancelEdit arriving during a commit falls through to
         * the real cancel instead of starting a second commit.
         */
        private boolean isCommitting = false;


        public AutoCommitTextFieldTableCell() {
            setStyle("-fx-alignment: CENTER-LEFT;");
        }

        @Override
        public void startEdit() {
            // Empty rows cannot be edited; for others the text is swapped for a fresh, fully
            // selected and focused text field.
            if (!isEmpty()) {
                super.startEdit();
                createTextField();
                setText(null);
                setGraphic(textField);
                textField.selectAll();
                textField.requestFocus();
            }
        }

        @Override
        public void cancelEdit() {
            // Any cancel from outside, for example clicking another cell, commits the typed text.
            // The real cancel runs only during a commit or when no text field has been created
            // yet.
            if (!isCommitting && textField != null) {
                commitEdit(textField.getText());
                return;
            }

            super.cancelEdit();
            setText(getItem());
            setGraphic(null);

        }

        @Override
        public void commitEdit(String newValue) {
            isCommitting = true;
            super.commitEdit(newValue);
            isCommitting = false;
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // While editing, the field is refreshed from the new item so it is not left
                // showing a stale value.
                if (isEditing()) {
                    if (textField != null) {
                        textField.setText(getString());
                    }
                    setText(null);
                    setGraphic(textField);
                } else {
                    setText(getString());
                    setGraphic(null);
                }
            }
        }

        private void createTextField() {
            textField = new TextField(getString());
            // Sized to the cell width minus the graphic gap on both sides.
            textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            textField.setOnAction(event -> commitEdit(textField.getText()));

            // Подтверждение по Enter и потере фокуса
            textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                // Commits only on a change from focused to unfocused, and only if still editing.
                // After Escape has cancelled the edit, the focus loss therefore commits nothing.
                if (Boolean.TRUE.equals(oldValue) && Boolean.FALSE.equals(newValue)) {
                    if (isEditing()) {
                        commitEdit(textField.getText());
                    }
                }
            });

            // Esc = отмена
            textField.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    isCommitting = false;
                    // Calls TableCell.cancelEdit directly, skipping this class's override, which
                    // would otherwise commit the text.
                    super.cancelEdit();
                    setText(getItem());
                    setGraphic(null);
                }
            });
        }

        /**
         * A null item is shown and edited as an empty string.
         */
        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }

}
