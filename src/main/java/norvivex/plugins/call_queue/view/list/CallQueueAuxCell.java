/*
 * Draws a CallQueueEntry in a list as a stacked card with these rows: an optional cross-server
 * badge beside the channel line, the caller with auxiliary text aligned right, the creation time,
 * and a row of buttons. updateItem builds every label again on each call. The ButtonCellBox is
 * created once per cell and reused for whatever entry the cell shows. Style classes on the card
 * choose its look from the entry type, its priority and analog-emergency metadata. A separate
 * static helper builds the circle icon for a status message.
 */
package norvivex.plugins.call_queue.view.list;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.SVGPath;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.TimeUtils;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueuePriorityTagRule;
import norvivex.plugins.call_queue.entry.request.MetaKeyValue;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryButtonCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryGroupCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryUserCell;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.chat2.message.status_message.StatusMessage;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;
import norvivex.plugins.route_list.list.RouteUserWrapper;

public class CallQueueAuxCell extends ListCell<CallQueueEntry> {
    private static final String ROOT_STYLE_CLASS = "call-queue-aux-cell";

    /**
     * Built once with true and asked for a fresh button node on every updateItem, so one box
     * serves every item this cell displays over its lifetime.
     */
    private final CallQueueEntryButtonCell.ButtonCellBox buttonCellBox;
    /**
     * Looked up once per cell; used to resolve the entry's target channel for the cross-server
     * badge.
     */
    private final ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);

    public CallQueueAuxCell() {
        getStyleClass().add(ROOT_STYLE_CLASS);
        setWrapText(false);

        buttonCellBox = new CallQueueEntryButtonCell.ButtonCellBox(true);

        // Lets the cell stretch in both directions when it sits inside a VBox or HBox.
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(CallQueueEntry callQueueEntry, boolean empty) {
        // All work, including the super call, runs synchronously. The cell's item and empty
        // state therefore change during updateItem, as the list view expects.
        {
            super.updateItem(callQueueEntry, empty);

            // Reused cells that become empty drop their graphic and text, so an earlier entry's
            // card does not stay on screen.
            if (empty || callQueueEntry == null) {
                setGraphic(null);
                setText("");
            } else {
                User user = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
                String channelInfo = CallQueueEntryGroupCell.callQueueToChannelInfo(callQueueEntry, null, null);
                String[] userinfo = CallQueueEntryUserCell.callQueueToUserInfo(callQueueEntry, null);
                String advUserInfo = RouteUserWrapper.getAdvUserInfo(user);
                // When extended user info is available it replaces the second userinfo element,
                // which becomes the right-aligned text in the user row.
                if (advUserInfo != null) {
                    userinfo[1] = advUserInfo;
                }
                try {
                    int targetChannel = callQueueEntry.getTargetChannel();
                    Channel channel = channelPlugin.getChannel(targetChannel);
                    //Основной HBox
                    HBox channelHBox = new HBox();
                    // The badge appears only when the entry is cross-server and its target channel
                    // can be resolved, because its text comes from that channel.
                    if (callQueueEntry.isCrossServer() && channel != null){
                        String crchName = channel.getAbbreviateCrch();
                        Label crossImg = new Label(crchName);
                        crossImg.setId("iconCrossServer");
                        crossImg.getStyleClass().add("top");
                        crossImg.setAlignment(Pos.CENTER_RIGHT);
                        channelHBox.getChildren().add(crossImg);
                    }

                    String userName = userinfo[0];
                    String itcsText = userinfo[1];

                    //Группа канала
                    Label channelLabel = new Label(
                        String.format(
                            FavoritePttPlugin.getResourceByName("call_queue_channel"),
                            channelInfo
                        )
                    );
                    channelLabel.setId("treeViewGroupName");
                    channelLabel.getStyleClass().add("top");

                    channelHBox.getChildren().add(channelLabel);

                    Label rightLabel = new Label();
                    rightLabel.getStyleClass().add("treeViewUsersText");
                    // The spacer takes up all spare width, which pushes rightLabel to the right
                    // edge of the user row.
                    Pane spacer = new Pane();
                    HBox.setHgrow(spacer, Priority.ALWAYS);
                    // With empty auxiliary text, rightLabel stays blank but still holds its place
                    // in the row.
                    if (!StringUtils.isEmpty(itcsText)){
                        rightLabel.setText(itcsText);
                    }

                    //Имя вызывающего пользователя и ИТКС если есть

                    Label userLabel = new Label(
                        String.format(
                            FavoritePttPlugin.getResourceByName("call_queue_user"),
                            userName
                        )
                    );

                    userLabel.setId("treeViewUsersText");

                    HBox userRow = new HBox(userLabel,spacer, rightLabel);


                    //Дата создания запроса
                    String time = TimeUtils.getDate(callQueueEntry.getCreateDateTime())
                        + " "
                        + TimeUtils.gettimeandzone(callQueueEntry.getCreateDateTime());

                    // Any line breaks in the formatted date and time become spaces, so the time
                    // shows on one line.
                    time = time.replace('\n', ' ');

                    Label cqDateLabel = new Label(time);

                    //Кнопки в клетке
                    Node buttonCell = buttonCellBox.updateItem(callQueueEntry);
                    VBox.setVgrow(buttonCell, Priority.ALWAYS);
                    HBox.setHgrow(buttonCell, Priority.ALWAYS);
                    buttonCell.setVisible(true);

                    VBox vBox = new VBox(
                        channelHBox,
                        userRow,
                        cqDateLabel,
                        buttonCell
                    );

                    // Type 1 entries are styled first-to-answer whatever their priority. For other
                    // types, priority 1 gives "high" and any other value gives "normal".
                    if (callQueueEntry.getType() == 1) {
                        vBox.getStyleClass().addAll("status-cell", "first-to-answer");
                    } else {
                        if (callQueueEntry.getPriority() == 1) {
                            vBox.getStyleClass().addAll("status-cell", "high");
                        } else {
                            vBox.getStyleClass().addAll("status-cell", "normal");
                        }
                    }

                    MetaKeyValue[] meta = callQueueEntry.getMeta();
                    // This check runs after the branch above. For example, an entry of type 0 with
                    // priority 0, no auxiliary text and analog-emergency metadata ends up with
                    // both "normal" and "high", and "status-cell" is listed twice.
                    if (StringUtils.isEmpty(itcsText) && CallQueuePriorityTagRule.isAnalogEmergency(meta)) {
                        vBox.getStyleClass().addAll("status-cell", "high");
                    }

                    this.setGraphic(vBox);
                } catch (Exception ex) {
                    // If building the card fails, the cell shows the stack trace as text instead
                    // of a card, so one bad entry does not break the whole list.
                    this.setGraphic(new Label(ExceptionUtils.buildStackTrace(ex)));
                }
            }

            // Runs for empty and filled cells alike, so the "bordered" class always matches the
            // cell's current text.
            updateBorder();
        }
    }

    private void updateBorder() {
        // The class is added only when it is missing, so repeated updates never pile up duplicate
        // "bordered" entries.
        if (StringUtils.isBlank(getText()))
            getStyleClass().remove("bordered");
        else if (!getStyleClass().contains("bordered"))
            getStyleClass().add("bordered");
    }

    @NotNull
    public static SVGPath getSvgPathSTM(StatusMessage statusMessage, double scale) {
        SVGPath svgPathHigh = new SVGPath();
        svgPathHigh.setContent(Globals.SVG_BUNDLE.getString("circleIcon"));
        if (statusMessage.getColor() != null && statusMessage.getColor().length() > 0) {
            svgPathHigh.setFill(Color.web(statusMessage.getColor()));
        } else {
            Stop[] GRADIEN = new Stop[]{
                new Stop(0, Color.BLACK),
                new Stop(5, Color.WHITE)};
            LinearGradient lg1 = new LinearGradient(
                0, 0, 0.5, 0.5, false,
                CycleMethod.REFLECT, GRADIEN);
            svgPathHigh.setFill(lg1);
        }
        svgPathHigh.setScaleX(scale);
        svgPathHigh.setScaleY(scale);
        return svgPathHigh;
    }

}
