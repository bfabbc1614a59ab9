/*
 * Keeps the single foreign emergency channel being followed and mirrors it in a small screen made
 * of a label and a join button. Emergency reports update or clear the followed channel only while
 * the controller is enabled, and disable clears it. Pressing the button joins the followed channel
 * as the current user through the channel plugin. Screen updates run on the FX thread, right away
 * when the call is already on it.
 */
package norvivex.plugins.emergency.video;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.emergency.EmergencyPlugin;

/**
 * Follows the emergency of another user for a video-emergency (v_em) dispatcher. The screen names
 * the emergent user and the emergency channel and lets the dispatcher join it to see the video.
 */
public class VideoEmergencyController {

    private final VBox videoCallScreen = new VBox(8);
    private final Label emergencyLabel = new Label();
    private final Button joinButton = new Button();
    /**
     * Both flags are volatile because reports and button actions can arrive on different threads.
     * Each method reads emergencyChannel once into a local and acts on that single value.
     */
    private volatile boolean enabled;
    private volatile Channel emergencyChannel;

    private VideoEmergencyController() {
        videoCallScreen.getStyleClass().add("video-emergency-screen");
        videoCallScreen.setAlignment(Pos.CENTER);
        emergencyLabel.getStyleClass().add("video-emergency-label");
        joinButton.getStyleClass().add("video-emergency-join");
        joinButton.setOnAction(e -> joinEmergencyChannel());
        videoCallScreen.getChildren().addAll(emergencyLabel, joinButton);
    }

    public static VideoEmergencyController build() {
        return new VideoEmergencyController();
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
        // Clearing the followed channel also hides the join button.
        emergencyChannel = null;
        updateScreen();
    }

    public Node getVideoCallScreen() {
        return videoCallScreen;
    }

    /**
     * Whether an emergency is being followed right now.
     */
    public boolean isActualVideoEmergency() {
        return emergencyChannel != null;
    }

    /**
     * A foreign emergency channel started, changed or ended (removed or no longer an emergency).
     */
    public void onEmergencyChannelStarted(Channel channel) {
        if (!enabled || channel == null) {
            return;
        }
        Channel followed = emergencyChannel;
        // A removed channel, or one that is no longer an emergency, clears the screen only if it
        // is the channel being followed. Example: while following channel 3, an end report for
        // channel 5 changes nothing, and an end report for channel 3 clears the screen.
        if (channel.isRemoved() || !EmergencyPlugin.isChannelEmergency(channel)) {
            if (followed != null && followed.getId() == channel.getId()) {
                emergencyChannel = null;
            }
        } else {
            // Any live emergency channel replaces the followed one, so the latest report wins.
            emergencyChannel = channel;
        }
        updateScreen();
    }

    private void joinEmergencyChannel() {
        Channel channel = emergencyChannel;
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        // Without a followed channel, a current user or the channel plugin, the button does
        // nothing.
        if (channel != null && currentUser != null && channelPlugin != null) {
            channelPlugin.joinChannel(channel.getId(), currentUser.getId());
        }
    }

    private void updateScreen() {
        // The channel is read before the update that may be deferred, so the screen shows the
        // value from this call and not a later one.
        Channel channel = emergencyChannel;
        Runnable update = () -> {
            if (channel == null) {
                emergencyLabel.setText("");
                joinButton.setText("");
                joinButton.setVisible(false);
            } else {
                User emergentUser = EmergencyPlugin.getEmergentUser(channel);
                // With an emergent user named U on channel C the label reads "U - C"; without an
                // emergent user it reads just "C".
                emergencyLabel.setText((emergentUser != null ? emergentUser.getName() + " - " : "") + channel.getName());
                joinButton.setText(channel.getName());
                joinButton.setVisible(true);
            }
        };
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }
}
