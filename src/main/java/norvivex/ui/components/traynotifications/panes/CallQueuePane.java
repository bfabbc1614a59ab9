/*
 * Builds a tray notification pane for one call-queue entry: a title, an optional row with the
 * caller name and extra user info, and an optional channel line, all anchored 72 pixels from the
 * left. Priority 1 switches on a highlight style class, a title suffix and a different sound file.
 * The constructor copies the entity's values into fields before laying out, then stores the sound
 * path, sound type and a click event in the node's property map under fixed keys.
 */
package norvivex.ui.components.traynotifications.panes;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.plugins.notificationpane.NotificationPanePlugin;
import norvivex.plugins.notificationpane.entityes.CallQueueEntity;
import norvivex.plugins.notificationpane.events.OpenCallQueueJournalEvent;

public class CallQueuePane extends BasePane {
    
    private final int priority;
    private final String userName;
    private final String channelName;
    private final String advUserInfo; 
    
    public CallQueuePane(CallQueueEntity entity) {
        this.priority = entity.getPriority();
        this.userName = entity.getUserName();
        this.channelName = entity.getChannelName();
        this.advUserInfo = entity.getAdvUserInfo();

        if (priority == 1) getStyleClass().add("hight-call-queue");
        // init runs only after the fields are set, since it and getTitle read priority, userName,
        // channelName and advUserInfo.
        init();

        getProperties().put("NOTIFY_SOUND", getSrcSound());
        getProperties().put("NOTIFY_TYPE_SOUND", getTypeSound());
        
        getProperties().put("CLICK_EVENT", new OpenCallQueueJournalEvent());
    }
    
    private void init() {
        Label title = new Label();
        title.getStyleClass().addAll("notify-title");
        AnchorPane.setTopAnchor(title, 8d);
        AnchorPane.setLeftAnchor(title, 72d);
        title.setText(getTitle());
        title.setPrefWidth(256);
        title.setPrefHeight(19);

        getChildren().add(title);

        // The name row is added only when the user name has non-whitespace text; a blank name lets
        // the channel line take its place.
        if (StringUtils.isNotBlank(userName)) {
            HBox box = new HBox(2);
            box.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(box, Priority.ALWAYS);
            box.setAlignment(Pos.CENTER_LEFT);

            Label nameLabel = new Label();
            nameLabel.getStyleClass().add("notify-text");
            nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            nameLabel.setMaxWidth(Double.MAX_VALUE);
            nameLabel.setMinWidth(0);
            HBox.setHgrow(nameLabel, Priority.ALWAYS);
            nameLabel.setText(NotificationPanePlugin.getResourceByName("notify_from_user_title") + userName);

            Label rightLabel = new Label();
            rightLabel.getStyleClass().add("notify-text");
            HBox.setHgrow(rightLabel, Priority.NEVER);
            rightLabel.setText(advUserInfo);

            // The name label gets whatever the box width leaves after the info label and 18 more
            // pixels; with a box of 276 and info 60 wide it gets 198, and its zero minimum width
            // plus ellipsis overrun lets a long name shorten instead of pushing the info out.
            nameLabel.prefWidthProperty().bind(box.widthProperty().subtract(rightLabel.widthProperty()).subtract(18));

            box.getChildren().addAll(nameLabel, rightLabel);

            AnchorPane.setBottomAnchor(box, 27d);
            AnchorPane.setLeftAnchor(box, 72d);
            box.setPrefWidth(276);
            box.setPrefHeight(14);

            getChildren().add(box);
        }

        if (StringUtils.isNotBlank(channelName)) {
            Label channelTitle = new Label();
            channelTitle.getStyleClass().addAll("notify-text");
            // With the name row occupying bottom offset 27, the channel line sits lower at 11;
            // without that row, the channel line moves up into the 27 slot.
            if (StringUtils.isNotBlank(userName)) {
                AnchorPane.setBottomAnchor(channelTitle, 11d);
            } else {
                AnchorPane.setBottomAnchor(channelTitle, 27d);
            }
            
            AnchorPane.setLeftAnchor(channelTitle, 72d);
            channelTitle.setText(NotificationPanePlugin.getResourceByName("notify_from_channel_title") + channelName);
            channelTitle.setPrefWidth(276);
            channelTitle.setMaxWidth(276);
            channelTitle.setPrefHeight(14);
            
            getChildren().add(channelTitle);
        }
    }

    @Override
    public String getSrcSound() {
        // Returns a pattern with a %s placeholder, not a finished path.
        if (priority == 1) {
            return "%s/sounds/callqueue_high.wav";
        }
        return "%s/sounds/callqueue_normal.wav";
    }

    @Override
    protected void generateEmptyPane() {

    }

    @Override
    protected String getIconSvg() {
        return Globals.SVG_BUNDLE.getString("notify_call_queue");
    }

    protected String getTitle() {
        String temp = "";
        // Only priority 1 gets the bracketed high-priority suffix; any other value yields the
        // plain title.
        if (priority == 1) {
            temp = " (" + NotificationPanePlugin.getResourceByName("notify_title_call_queue_high_priority") + ")";
        }
        return NotificationPanePlugin.getResourceByName("notify_title_call_queue") + temp;
    }

    @Override
    protected OutputSoundType getTypeSound() {
        return OutputSoundType.CallRequestType;
    }
}
