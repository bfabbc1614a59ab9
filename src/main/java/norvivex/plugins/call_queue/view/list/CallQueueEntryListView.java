/*
 * Lays out the call queue as a table with an edit box to its right, both inside this HBox. The
 * table is built once in the constructor. Its columns come from CallQueueEntryColumnFactory, with
 * widths bound to fractions of this container's width. setItems hands the table an entry list on
 * the FX thread, and refresh redraws the visible rows.
 */
package norvivex.plugins.call_queue.view.list;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.plugins.call_queue.entry.CallQueueEntry;

public class CallQueueEntryListView extends HBox {
    private final TableView<CallQueueEntry> tableView;
    private VBox editVBox;

    public CallQueueEntryListView() {
        // Создание таблицы
        tableView = buildTableView();
        // Children are added as table first, then edit box, so the table sits on the left.
        editVBox = new VBox();

        getChildren().addAll(tableView, editVBox);
        getStyleClass().addAll("CallQueueView");
        editVBox.getStyleClass().addAll("editBox");

        // Lets the whole view fill its parent when placed in a VBox or HBox.
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);

        // Получаем SVG путь для accept кнопки
        SVGPath accept_svgPath = new SVGPath();
        accept_svgPath.setContent(Globals.SVG_BUNDLE.getString("CQELV_accept"));
        accept_svgPath.setFill(Color.web("#D9E4A6"));
    }

    private TableView<CallQueueEntry> buildTableView() {
        // Создание таблицы
        TableView<CallQueueEntry> tableView = new TableView<>();
        // Rows are read-only; any actions come from the button column rather than in-place
        // editing.
        tableView.setEditable(false);

        // Настройка плейсхолдера, который появляется, когда таблица пуста
        Label placeholderLabel = new Label(Globals.mBundle.getString("table_placeholder"));
        tableView.setPlaceholder(placeholderLabel);

        // Настройка одиночного выбора строк
        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Обработчик для отмены перемещения столбцов
        tableView.skinProperty().addListener((observable, oldSkin, newSkin) -> {
            // The header row exists only once a skin is installed, so the lookup waits for the
            // skin change. Each time reordering turns on it is reset to false at once, which
            // cancels dragging columns into a new order. The lookup runs on this container, not on
            // the table itself.
            TableHeaderRow tableHeaderRow = (TableHeaderRow) lookup("TableHeaderRow");
            tableHeaderRow.reorderingProperty().addListener((observableReorderValue, oldReorderValue, newReorderValue) -> {
                tableHeaderRow.setReordering(false);
            });
        });

        // Создание и добавление столбцов
        initializeColumns(tableView);

        // Добавление стилей
        tableView.getStyleClass().addAll("call-queue-table-view");
        VBox.setVgrow(tableView, Priority.ALWAYS);
        HBox.setHgrow(tableView, Priority.ALWAYS);

        // Настройка контекстного меню
        ContextMenu contextMenu = new ContextMenu();
        // An empty context menu is attached here.
        tableView.setContextMenu(contextMenu);

        return tableView;
    }

    /**
     * Each column gets a binding to this view's width times a fixed fraction. The fractions add up
     * to 0.96. For example, at 1000 px wide the user column gets 150 px and all columns together
     * get 960 px, which leaves room for the edit box and borders.
     */
    private void initializeColumns(TableView<CallQueueEntry> tableView) {
        // Использование фабрики для создания столбцов с пропорциональной шириной
        tableView.getColumns().add(CallQueueEntryColumnFactory.createIconColumn(widthProperty().multiply(0.04)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createGroupColumn(widthProperty().multiply(0.11)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createUserColumn(widthProperty().multiply(0.15)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createStatusColumn(widthProperty().multiply(0.05)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createPriorityColumn(widthProperty().multiply(0.05)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createCreateDateTimeColumn(widthProperty().multiply(0.12)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createAcceptedByDispatcherColumn(widthProperty().multiply(0.11)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createAcceptedColumn(widthProperty().multiply(0.11)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createClosedColumn(widthProperty().multiply(0.11)));
        tableView.getColumns().add(CallQueueEntryColumnFactory.createButtonColumn(widthProperty().multiply(0.11)));
    }

    public void setItems(ObservableList<CallQueueEntry> callQueueEntries) {
        // The list is set later on the FX thread, so callers on other threads may use this; the
        // table does not show the new list until that runnable runs.
        Platform.runLater(() -> tableView.setItems(callQueueEntries));
    }

    public TableView<CallQueueEntry> getTableView(){
        return this.tableView;
    }

    public void showButtonsForCallQueueEntry(CallQueueEntry callQueueEntry) {
    }

    public void setOnCallQueueEntryClickCallback(Consumer<CallQueueEntry> callbackCallQueueEntryClick) {
    }

    public void refresh(){
        // Redraws the visible cells, which matters when fields of existing entries change but the
        // list itself does not.
        tableView.refresh();
    }
}
