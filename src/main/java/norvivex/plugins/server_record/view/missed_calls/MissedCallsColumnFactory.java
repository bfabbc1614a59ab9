/*
 * Builds the columns of the missed-calls table. Each cell gets the whole UserJournal record, so
 * one record can feed the direction, type, participants, time and buttons. Ratio columns bind
 * their width to the table, while the button column has a fixed width. isIncoming decides both the
 * direction mark and whom callBack calls, and the buttons act through other plugins found via the
 * plugin manager.
 */
package norvivex.plugins.server_record.view.missed_calls;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.model.User;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.server_record.ServerRecordPlugin;
import norvivex.plugins.server_record.view.missed_calls.cell.ParticipantCell;
import norvivex.plugins.server_record.view.missed_calls.cell.TypeCell;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.data.SipHistoryData;

/**
 * The columns of the missed calls: direction (seen from the logged-in user), type, participants,
 * date and time, and the buttons to call the other side back and to remove the record from the list.
 * A width given as a ratio follows the table's width.
 */
public final class MissedCallsColumnFactory {

    private MissedCallsColumnFactory() {
    }

    private static TableColumn<UserJournal, UserJournal> column(String title, TableView<UserJournal> tableView, double ratio) {
        TableColumn<UserJournal, UserJournal> column = new TableColumn<>(title);
        // Passing the row's own record as the cell value lets each cell factory read any of its
        // fields.
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
        // With ratio 0.25, an 800-pixel table gives a 200-pixel column, and the width follows
        // later resizes.
        column.prefWidthProperty().bind(tableView.widthProperty().multiply(ratio));
        return column;
    }

    private static TableColumn<UserJournal, UserJournal> textColumn(String title, TableView<UserJournal> tableView, double ratio,
                                                                    java.util.function.Function<UserJournal, String> text) {
        TableColumn<UserJournal, UserJournal> column = column(title, tableView, ratio);
        column.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(UserJournal item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for other rows, so an empty row must clear its text.
                setText(empty || item == null ? null : text.apply(item));
            }
        });
        return column;
    }

    /** Whether the record is of a call to the logged-in user. */
    public static boolean isIncoming(UserJournal journal) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // A type beginning with INCOMING is always incoming. Otherwise a record is incoming when
        // it was sent to the current user and its type does not begin with OUTGOING. So
        // INDIVIDUAL_CALL_MISSED sent to the current user is incoming, OUTGOING_SIP_CALL_DECLINED
        // sent to the current user is not, and with no user logged in only INCOMING types count.
        return journal.getType().startsWith("INCOMING") || (currentUser != null && journal.getToUser() == currentUser.getId()
                && !journal.getType().startsWith("OUTGOING"));
    }

    public static TableColumn<UserJournal, UserJournal> createDirectionColumn(TableView<UserJournal> tableView, double ratio) {
        // Incoming records get one mark and all others get another.
        return textColumn("", tableView, ratio, journal -> isIncoming(journal) ? "\u2199" : "\u2197");
    }

    public static TableColumn<UserJournal, UserJournal> createTypeColumn(TableView<UserJournal> tableView, double ratio) {
        TableColumn<UserJournal, UserJournal> column = column(RecordPlugin.getResourceByName("type"), tableView, ratio);
        column.setCellFactory(c -> new TypeCell());
        return column;
    }

    public static TableColumn<UserJournal, UserJournal> createParticipantColumn(TableView<UserJournal> tableView, double ratio) {
        TableColumn<UserJournal, UserJournal> column = column(RecordPlugin.getResourceByName("participants"), tableView, ratio);
        column.setCellFactory(c -> new ParticipantCell());
        return column;
    }

    public static TableColumn<UserJournal, UserJournal> createDateTimeColumn(TableView<UserJournal> tableView, double ratio) {
        return textColumn(RecordPlugin.getResourceByName("date_time"), tableView, ratio,
                journal -> TimeUtils.toRfcString(TimeUtils.getTimeMillis(journal.getCreatedAt())));
    }

    public static TableColumn<UserJournal, UserJournal> createButtonColumn(double width) {
        TableColumn<UserJournal, UserJournal> column = new TableColumn<>();
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
        // Unlike the other columns, this width is fixed and does not follow the table.
        column.setPrefWidth(width);
        column.setCellFactory(c -> new TableCell<>() {
            private final Button callBack = new Button(RecordPlugin.getResourceByName("call_back"));
            private final Button remove = new Button(RecordPlugin.getResourceByName("remove"));
            private final HBox box = new HBox(6, callBack, remove);

            {
                callBack.getStyleClass().add("missed-call-back");
                remove.getStyleClass().add("missed-call-remove");
                // getItem is read at click time, so a reused cell acts on the record it shows now.
                callBack.setOnAction(e -> callBack(getItem()));
                // The record is removed through the plugin's missed-calls controller, not from
                // this table directly.
                remove.setOnAction(e -> Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class)
                        .getMissedCallsViewController().removeMissedCall(getItem()));
            }

            @Override
            protected void updateItem(UserJournal item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no buttons; the same box is reused for every row this cell
                // shows.
                setGraphic(empty || item == null ? null : box);
            }
        });
        return column;
    }

    /**
     * Calls the other side of the record: a console user by an individual call, a phone by its
     * number over the SIP bridge.
     */
    static void callBack(UserJournal journal) {
        boolean incoming = isIncoming(journal);
        // Types that contain SIP or start with LXR, such as LXR_SEL_CALL, are dialled by the
        // remote side's pstn number from the stored data. Without a number or a SIP bridge plugin,
        // nothing happens.
        if (journal.getType().contains("SIP") || journal.getType().startsWith("LXR")) {
            SipHistoryData data = ParticipantCell.parseData(journal.getData());
            String number = data.getClient() != null ? data.getClient().get("pstn") : null;
            SipBridgePlugin sip = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
            if (number != null && sip != null) {
                sip.makeSipCall(number, null);
            }
            return;
        }
        // The other side is the sender of an incoming record and the receiver of an outgoing one;
        // an unknown user or a missing individual call plugin ends without a call.
        User other = Globals.SERVICE.getUserManager().getUser(incoming ? journal.getFromUser() : journal.getToUser());
        IndividualCallPlugin individualCall = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        if (other != null && individualCall != null) {
            individualCall.getManager().makeOutgoingCall(other, false);
        }
    }
}
