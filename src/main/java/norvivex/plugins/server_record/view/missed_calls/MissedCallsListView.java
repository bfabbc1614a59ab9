/*
 * Shows missed-call journal entries in a read-only, single-selection table that stretches to fill
 * its parent in both directions. The constructor builds the table with five columns from
 * MissedCallsColumnFactory and adds its own comparators for sorting by type, participant name and
 * date-time. It also registers itself as a user observer, so every user update causes a redraw.
 * The view keeps no list of its own: items come from outside through setItems, and refresh only
 * redraws the cells already bound.
 */
package norvivex.plugins.server_record.view.missed_calls;

import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.model.User;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.service.NorvivexService;

/**
* List of Missed calls
*/
public class MissedCallsListView extends VBox implements NorvivexService.UserObserver  {

    // ---------- FIELDS ----------
    private final TableView<UserJournal> tableView;

    // ---------- CONSTRUCTORS ----------
    public MissedCallsListView() {
        tableView = buildTableView();

        getChildren().addAll(tableView);

        getStyleClass().add("server-record-list-view");

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);

        // From here on, onUserUpdated calls refresh(), so cells that depend on user data are
        // redrawn without rebinding the items.
        Globals.SERVICE.getUserManager().registerUserObserver(this);

        getStylesheets().add("css/plugins/server_record/server_record.css");
    }

    // ---------- PRIVATE ----------
    private TableView<UserJournal> buildTableView() {

        final TableView<UserJournal> tableView = new TableView<>();

        VBox.setVgrow(tableView, Priority.ALWAYS);

        tableView.setEditable(false);
        tableView.setPlaceholder(new Label(Globals.mBundle.getString("table_placeholder")));
        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // With the unconstrained policy, columns are not forced to fill the table's width, so
        // their total width can exceed it and scroll sideways.
        tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        final TableColumn<UserJournal, UserJournal> directionColumn = MissedCallsColumnFactory.createDirectionColumn(
                tableView, 0.05);
        directionColumn.setSortable(false);

        final TableColumn<UserJournal, UserJournal> typeColumn = MissedCallsColumnFactory.createTypeColumn(
                tableView, 0.2);
        // Math.signum clamps the compareTo result to -1, 0 or 1; for example, a raw result of 7
        // becomes 1.
        typeColumn.setComparator((o1, o2) -> (int) Math.signum(
                o1.getType().compareTo(o2.getType())));

        final TableColumn<UserJournal, UserJournal> participantColumn = MissedCallsColumnFactory.createParticipantColumn(
                tableView, 0.35);
        // Sorts by the sender's name, looked up through the user manager from getFromUser. A
        // sender with no user record is compared as an empty string, so it sorts before every
        // named sender in ascending order.
        participantColumn.setComparator((o1, o2) -> {
            final User userO1 = Globals.SERVICE.getUserManager().getUser(o1.getFromUser());
            final User userO2 = Globals.SERVICE.getUserManager().getUser(o2.getFromUser());
            return (userO1 == null ? "" : userO1.getName()).compareTo((userO2 == null ? "" : userO2.getName()));
        });

        final TableColumn<UserJournal, UserJournal> dateTimeColumn = MissedCallsColumnFactory.createDateTimeColumn(
                tableView, 0.2);
        // Orders entries by the millisecond value TimeUtils derives from createdAt rather than by
        // the raw stored value.
        dateTimeColumn.setComparator(Comparator.comparingLong(o -> TimeUtils.getTimeMillis(o.getCreatedAt())));

        // Unlike the other columns, this one is not given the table and a fraction, only the
        // number 210.
        final TableColumn<UserJournal, UserJournal> buttonColumn = MissedCallsColumnFactory.createButtonColumn(210);
        // Cells with no comparable value are excluded from sorting, and the direction column above
        // is excluded the same way.
        buttonColumn.setSortable(false);

        tableView.getColumns().addAll(directionColumn, typeColumn, participantColumn, dateTimeColumn, buttonColumn);
        tableView.getStyleClass().addAll("server-record-table");

        tableView.setRowFactory(new MissedCallsRowFactory());
        VBox.setVgrow(tableView, Priority.ALWAYS);
        HBox.setHgrow(tableView, Priority.ALWAYS);

        return tableView;
    }

    // ---------- PUBLIC ----------
    public void refresh() {
        // Rebuilds the visible cells while keeping the same items; this is needed when data behind
        // a cell changes but the list itself does not.
        tableView.refresh();
    }

    public void setItems(ObservableList<UserJournal> items) {
        // The table observes the given list directly, so later adds and removes on it appear
        // without another call.
        tableView.setItems(items);
    }

    // ---------- CALLBACKS ----------
    @Override
    public void onUserUpdated(User user) {
        refresh();
    }
} // end MissedCallsListView
