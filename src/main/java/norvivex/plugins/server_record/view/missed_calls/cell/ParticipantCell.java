/*
 * Renders a journal entry's two parties as one wrapped label, "from, to", inside a StackPane
 * graphic. Once the entry has been read, the label gets the "disabled" style class. For the SIP
 * and LXR call types, each party comes from JSON in the entry's data, parsed into SipHistoryData,
 * and is shown as name(pstn) or the pstn alone. For every other type, the looked-up user's name or
 * the raw numeric id is shown. The static helpers are public and hold no cell state, so they can
 * build the same string without a cell.
 */
package norvivex.plugins.server_record.view.missed_calls.cell;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang.StringUtils;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.sip_bridge.data.SipHistoryData;

public class ParticipantCell extends TableCell<UserJournal, UserJournal> {

    private final StackPane box;
    private final Label participantLabel;
    /**
     * One Gson instance serves parseData for every cell; Gson instances are thread-safe and
     * reusable.
     */
    private static final Gson gson = new GsonBuilder().create();

    public ParticipantCell() {
        participantLabel = new Label();
        participantLabel.getStyleClass().add("cell-label");
        participantLabel.setWrapText(true);
        box = new StackPane(participantLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(UserJournal serverRecord, boolean empty) {
        // The super call must come first so the cell's item and empty state are set before the
        // graphic changes. Cells are reused, so the else branch clears what a previous row left
        // behind.
        super.updateItem(serverRecord, empty);

        if (!empty && serverRecord != null) {
            update(serverRecord);
        }
        else {
            setGraphic(null);
            setText(StringUtils.EMPTY);
        }
    }

    private void update(UserJournal userJournal) {

        // A null result from getUser is allowed; getParticipantsString then falls back to the
        // numeric id.
        final User fromUser = Globals.SERVICE.getUserManager().getUser(userJournal.getFromUser());
        final User toUser = Globals.SERVICE.getUserManager().getUser(userJournal.getToUser());

        final StringBuilder participantString = new StringBuilder();
        // The "from" party is appended before the "to" party, giving text such as "Alice, 1002"
        // when the second user is unknown.
        participantString.append(getParticipantsString(fromUser, userJournal.getFromUser(), userJournal, true));
        participantString.append(", ");
        participantString.append(getParticipantsString(toUser, userJournal.getToUser(), userJournal, false));

        participantLabel.setText(participantString.toString());
        participantLabel.setTooltip(new Tooltip(participantString.toString()));

        // The class is added at most once and removed outright, so a reused cell moving from a
        // read entry to an unread one loses the dimming.
        if (userJournal.getReadAt() != null) {
            if (!participantLabel.getStyleClass().contains("disabled"))
                participantLabel.getStyleClass().add("disabled");
        } else {
            participantLabel.getStyleClass().removeAll("disabled");
        }

        setGraphic(box);
    }

    /**
     * The default text is the user's name, or the id as text when the user is null, so 42 gives
     * "42". Without a current user the result is an empty string whatever the type. For the
     * incoming SIP types, the from side is the stored client and the to side is the stored current
     * party. The outgoing types and LXR_SEL_CALL swap the two. Any other type keeps the default
     * text.
     */
    public static String getParticipantsString(User user, int userId, UserJournal journal, boolean isFrom) {
        String userString = user != null ? user.getName() : "" + userId;
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if(currentUser == null){
            return StringUtils.EMPTY;
        }
        switch (journal.getType()){
            case "INCOMING_SIP_CALL_MISSED":
            case "INCOMING_SIP_CALL_DECLINED":
            case "INCOMING_SIP_CALL":
                // Empty or unparsable data yields a fresh SipHistoryData rather than an exception.
                SipHistoryData sipHistoryData = parseData(journal.getData());
                if(isFrom) {
                    userString = getHistoryUserString(sipHistoryData.getClient());
                } else {
                    userString = getHistoryUserString(sipHistoryData.getCurrent());
                }
                break;
            case "OUTGOING_SIP_CALL":
            case "OUTGOING_SIP_CALL_DECLINED":
            case "LXR_SEL_CALL":
                sipHistoryData = parseData(journal.getData());
                if(isFrom) {
                    userString = getHistoryUserString(sipHistoryData.getCurrent());
                } else {
                    userString = getHistoryUserString(sipHistoryData.getClient());
                }
                break;
        }
        return userString;
    }




    /**
     * The result is formatted as name(pstn), so "Bob" with pstn "5551" gives "Bob(5551)". When no
     * name resolves, only the "pstn" value is returned, which may be null.
     */
    private static String getHistoryUserString(Map<String, String> client) {
        String name = resolveUserName(client);
        String pstn = client.get("pstn");
        return name == null ? pstn : String.format("%s(%s)", name, pstn);
    }

    /**
     * A failure yields null: a missing or non-numeric "id", or a lookup with no user, whose
     * getName call then throws. The caller then falls back to the pstn alone.
     */
    public static String resolveUserName(Map<String, String> client) {
        try {
            int id = Integer.parseInt(client.get("id"));
            User u = Globals.SERVICE.getUserManager().getUser(id);
            return u.getName();
        } catch (Exception ignore) {
        }
        return null;
    }

    public static SipHistoryData parseData(String data) {
        if (StringUtils.isEmpty(data)) {
            return new SipHistoryData();
        }
        try {
            return gson.fromJson(data, SipHistoryData.class);
        } catch (Exception ignore) {
            return new SipHistoryData();
        }
    }
}
