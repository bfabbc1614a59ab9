/*
 * Shows a localized label for a journal entry's call type. The type string is matched against
 * eleven known codes, and the text is fetched from RecordPlugin's resources. An unknown type shows
 * an empty label. Read entries get the "disabled" style class, as in the participant column.
 */
package norvivex.plugins.server_record.view.missed_calls.cell;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.record.RecordPlugin;

public class TypeCell extends TableCell<UserJournal, UserJournal> {

    private final VBox box;
    private final Label typeLabel;

    public TypeCell() {
        typeLabel = new Label();
        // Long text is cut with an ellipsis, and the tooltip set in update carries the full text.
        typeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        typeLabel.getStyleClass().add("cell-label");
        box = new VBox(typeLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(UserJournal serverRecord, boolean empty) {
        // The super call runs first so the item state is set before the graphic changes. Because
        // cells are reused, empty rows must drop the previous graphic and text.
        super.updateItem(serverRecord, empty);

        if (!empty && serverRecord != null) {
            update(serverRecord);
        }
        else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(UserJournal userJournal) {

        // The empty default means an unmatched type clears text left from the previous item this
        // reused cell showed. The constant-first equals also copes with a null type without
        // throwing.
        String type = "";
        if ("INDIVIDUAL_CALL_OFFLINE".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("offline_ind_call");
        } else if ("INDIVIDUAL_CALL_MISSED".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("missed_ind_call");
        } else if ("VIDEO_CALL_MISSED".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("missed_vid_call");
        } else if ("PTV_CALL_MISSED".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("missed_ptv_call");
        } else if ("FDX_CALL_MISSED".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("missed_fdx_call");
        } else if ("INCOMING_SIP_CALL_MISSED".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("incoming_missed_sip_call");
        } else if ("INCOMING_SIP_CALL_DECLINED".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("incoming_declined_sip_call");
        } else if ("INCOMING_SIP_CALL".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("incoming_sip_call");
        } else if ("OUTGOING_SIP_CALL".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("outgoing_sip_call");
        } else if ("OUTGOING_SIP_CALL_DECLINED".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("outgoing_sip_call_declined");
        } else if ("LXR_SEL_CALL".equals(userJournal.getType())) {
            type = RecordPlugin.getResourceByName("lxr_sel_call");
        }

        // The same string feeds both the label and its tooltip, so an unknown type gives an empty
        // tooltip too.
        typeLabel.setText(type);
        typeLabel.setTooltip(new Tooltip(type));

        // The class is added at most once and removed entirely when unread, so a reused cell does
        // not keep dimming from an earlier read row.
        if (userJournal.getReadAt() != null) {
            if (!typeLabel.getStyleClass().contains("disabled"))
                typeLabel.getStyleClass().add("disabled");
        } else {
            typeLabel.getStyleClass().removeAll("disabled");
        }

        setGraphic(box);
    }
}
