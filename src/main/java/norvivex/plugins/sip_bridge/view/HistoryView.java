/*
 * Lists the SIP bridge's recent calls, one line per call with a direction arrow, the number and
 * the start time. The items come in through setRecentItems and are shown as given. A mouse click
 * turns the selected call's number into a contact and hands it to the consumer passed to the
 * constructor.
 */
package norvivex.plugins.sip_bridge.view;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.sip_bridge.data.SipContact;
import norvivex.plugins.sip_bridge.data.SipContactBuilder;
import norvivex.plugins.sip_bridge.data.SipHistoryItem;
import norvivex.plugins.sip_bridge.model.SipCall;

/**
 * The recent calls. A click on a call hands its number over as a contact to dial.
 */
public class HistoryView extends VBox {

    private final ListView<SipHistoryItem> list = new ListView<>();

    public HistoryView(Consumer<SipContact> onContact) {
        getStyleClass().add("sip-history-view");
        list.getStyleClass().add("sip-history-list");
        list.setCellFactory(l -> new HistoryCell());
        // This fires on every click, so clicking the row that is already selected hands its number
        // over again. A click with nothing selected does nothing.
        list.setOnMouseClicked(e -> {
            SipHistoryItem item = list.getSelectionModel().getSelectedItem();
            if (item != null) {
                onContact.accept(SipContactBuilder.build(item.sipNumber(), item.sipNumber(), true));
            }
        });
        VBox.setVgrow(list, Priority.ALWAYS);
        getChildren().add(list);
    }

    public void setRecentItems(ObservableList<SipHistoryItem> items) {
        list.setItems(items);
    }

    private static class HistoryCell extends ListCell<SipHistoryItem> {
        /**
         * Each cell keeps its own formatter, which shows the epoch-millisecond start time as
         * day.month. followed by hour:minute.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM. HH:mm");

        @Override
        protected void updateItem(SipHistoryItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must drop the text of the call it showed before.
            if (empty || item == null) {
                setText(null);
                return;
            }
            // Only a direction equal to Incoming's string gets the left arrow; any other value,
            // null included, gets the right arrow.
            String arrow = SipCall.Direction.Incoming.toString().equals(item.direction()) ? "\u2190 " : "\u2192 ";
            setText(arrow + item.sipNumber() + "   " + timeFormat.format(new Date(item.startTime())));
        }
    }
}
