/*
 * Shows who placed a call queue entry: an online indicator circle and a name on the left, with
 * extra info anchored to the right of the cell. The public static callQueueToUserInfo does the
 * work and returns a two-element array of name and right-hand text. As a side effect, it recolours
 * the given SVG circle to reflect online status. Analog calls, marked by an "analog_tsc_sequence"
 * meta entry, take both texts from meta values. Other calls may use the "sip_phones" meta value as
 * the name or as the right text. update writes the array into the two labels and sets the anchor
 * pane as the graphic.
 */
package norvivex.plugins.call_queue.view.list.cell;

import java.util.Arrays;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.request.MetaKeyValue;
import norvivex.plugins.route_list.list.RouteUserWrapper;

public class CallQueueEntryUserCell extends TableCell<CallQueueEntry, CallQueueEntry> {
    private final HBox box;
    private final Label nameLabel;
    private final Label rectangleLabel;
    /**
     * Repainted by checkOnline on each update, so its colour follows the current row.
     */
    private final SVGPath rectangle = new SVGPath();
    private final Label rightLabel;
    private final AnchorPane anchorBox;

    public CallQueueEntryUserCell() {

        rectangle.setContent(Globals.SVG_BUNDLE.getString("circleIcon"));
        rectangleLabel = new Label("", rectangle);
        rectangleLabel.getStyleClass().add("rect-label");

        box = new HBox(0);
        box.setAlignment(Pos.CENTER_LEFT);

        nameLabel = new Label();
        nameLabel.getStyleClass().add("cell-label");
        nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        rightLabel = new Label();
        rightLabel.getStyleClass().add("cell-label");

        box.getChildren().addAll(rectangleLabel, nameLabel);
        // The box is pinned 4 pixels from the left and rightLabel 4 from the right, so the extra
        // info stays right-aligned while the name runs from the left.
        AnchorPane.setLeftAnchor(box, 4.0);
        AnchorPane.setTopAnchor(box, 0.0);

        AnchorPane.setRightAnchor(rightLabel, 4.0);
        AnchorPane.setTopAnchor(rightLabel, 0.0);

        anchorBox = new AnchorPane(box, rightLabel);

        box.getStyleClass().addAll("cell-box");
        rightLabel.getStyleClass().addAll("cell-box");
        anchorBox.prefWidthProperty().bind(widthProperty());
        anchorBox.prefHeightProperty().bind(heightProperty());

        // Binding again replaces the binding made two lines above, leaving the pane 4 pixels
        // narrower than the cell.
        anchorBox.prefWidthProperty().bind(widthProperty().subtract(4));

        // The name width follows the cell width minus the right label's width and 24 pixels. For
        // example, a 300-pixel cell with an 80-pixel right label gives 196, past which the name is
        // cut with an ellipsis.
        nameLabel.prefWidthProperty().bind(widthProperty().subtract(rightLabel.widthProperty()).subtract(12).subtract(12));
    }

    @Override
    public void updateItem(CallQueueEntry journalEntry, boolean empty) {
        super.updateItem(journalEntry, empty);
        if (!empty && journalEntry != null) {
            update(journalEntry);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(CallQueueEntry callQueueEntry) {
        // The cell's own circle is passed in so online status is painted straight onto it.
        String[] userData = callQueueToUserInfo(callQueueEntry, rectangle);

        nameLabel.setText(userData[0]);
        rightLabel.setText(userData[1]);

        nameLabel.setTooltip(new Tooltip(userData[0]));

        setGraphic(anchorBox);
    }

    @NotNull
    public static String[] callQueueToUserInfo(CallQueueEntry callQueueEntry, SVGPath rectangle) {
        String text;
        // The stored requester name is used first; otherwise the user manager looks up the
        // requesting party, and the name falls back to empty when no user is found.
        if (StringUtils.isEmpty(callQueueEntry.getCrcqReqUserName())) {
            User requester = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
            if (requester != null) {
                text = requester.getName();
            } else {
                text = "";
            }
        } else {
            text = callQueueEntry.getCrcqReqUserName();
        }

        String rightText;
        // The right text is built from this lookup even when the stored name was used, and the
        // lookup result is passed to getAdvUserInfo as it is, possibly null.
        User requester = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
        rightText = RouteUserWrapper.getAdvUserInfo(requester);
        // Paints the circle from the entry's own online flag first; the analog branch below may
        // repaint it from a matching user.
        checkOnline(callQueueEntry.isUserOnline(), rectangle);

        MetaKeyValue[] meta = callQueueEntry.getMeta();
        // Analog calls: show the SIP phone as name and the tone sequence on the right
        if (meta != null && Arrays.stream(meta).anyMatch(m -> "analog_tsc_sequence".equals(m.getKey()))) {
            Optional<MetaKeyValue> kvOpt = Arrays.stream(meta).filter(m -> "sip_phones".equals(m.getKey())).findFirst();
            if (kvOpt.isPresent()) {
                // The SIP phone value replaces the name and is then matched against users whose
                // "msg_plugin" config is "ims_user_message" and whose name is equal to it. When
                // one is found, that user's online state overrides the entry's flag.
                text = "" + kvOpt.get().getValue();
                String finalText = text;
                Optional<User> actual = Globals.SERVICE.getUserManager().getUsers().stream().filter(u -> "ims_user_message".equals(u.getConfig("msg_plugin")) && finalText.equals(u.getName())).findFirst();
                actual.ifPresent(u -> checkOnline(u.isOnline(), rectangle));
            }
            Optional<MetaKeyValue> kvOptN = Arrays.stream(meta).filter(m -> "analog_tsc_sequence".equals(m.getKey())).findFirst();
            if (kvOptN.isPresent()) {
                // When no sequence value is found, the right text keeps the user info built above.
                rightText =  kvOptN.get().getValue();
            }
        } else {
            // With no analog sequence, a SIP phone value fills the name if it is still empty and
            // otherwise goes to the right side, replacing the user info. A null meta array skips
            // this step.
            Optional<MetaKeyValue> sipFound = (meta == null) ? Optional.empty() : Arrays.stream(meta).filter(m -> "sip_phones".equals(m.getKey())).findAny();
            if (sipFound.isPresent()) {
                if (StringUtils.isEmpty(text)) {
                    text = sipFound.get().getValue();
                } else {
                    rightText = sipFound.get().getValue();
                }
            }
        }

        return new String[]{text, rightText};
    }

    private static void checkOnline(boolean isOnline, SVGPath rectangle) {

        // A null circle lets callers get only the texts without any painting.
        if (rectangle != null) {
            // Online gets a fixed fill colour; offline gets a black fill with a fixed stroke
            // colour.
            if (isOnline) {
                rectangle.setFill(Paint.valueOf("#AECB44"));
            } else {
                rectangle.setFill(Color.BLACK);
                rectangle.setStroke(Paint.valueOf("#FFCCD2"));
            }
        }
    }
}
