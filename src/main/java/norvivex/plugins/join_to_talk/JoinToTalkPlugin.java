package norvivex.plugins.join_to_talk;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.Channel;
import norvivex.model.OnUserChangeListener;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.settings.SettingsPresenter;

public class JoinToTalkPlugin extends Plugin implements OnUserChangeListener {

  private volatile Integer channelToStartPtt;

  /**
   * The weight is set before the toggle button is built because the button is given the same
   * value.
   */
  public JoinToTalkPlugin() {
    mWeight = 1000;
    pluginToggleButton = new TSPluginToggleButton(getName(), mWeight);
  }

  @Override
  public Node getView() {
    return null;
  }

  @Override
  public Image getIcon() {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public ProtocolHandler getProtocolHandler() {
    return null;
  }

  @Override
  public SettingsPresenter getSettingsView() {
    return null;
  }

  @Override
  public void enable() {
    // The change listener is attached only if a current user exists at this moment.
    enabled = true;
    User user = Globals.SERVICE.getUserManager().getCurrentUser();
    if (user != null) {
      user.addOnUserChangeListener(this);
    }
  }

  @Override
  public void disable() {
    enabled = false;
    User user = Globals.SERVICE.getUserManager().getCurrentUser();
    if (user != null) {
      user.removeOnUserChangeListener(this);
    }
  }

  @Override
  public List<UserActionView> createUserActionViews() {
    return null;
  }

  @Override
  public GroupActionView createGroupActionView() {
    return null;
  }

  @Override
  public void onUserChanged(User sender) {
    // Only changes to the current user are handled, and only once that user has a channel.
    final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
    final Channel currentChannel = (currentUser != null) ? currentUser.getChannel() : null;

    if (currentUser == null || sender == null
      || !currentUser.equals(sender) || currentChannel == null) {
      return;
    }

    // Start talking once the pending join to the requested channel has completed
    final Integer requestedChannelId = channelToStartPtt;
    if (requestedChannelId != null && requestedChannelId == currentChannel.getId()) {
      // The pending target is cleared before PTT is requested, so a later change event for the
      // same channel does not start talking again.
      channelToStartPtt = null;
      Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
    }
  }

  /**
   * Without a current channel nothing happens and no join is attempted. If the user is already in
   * the channel, talking starts at once. Otherwise the channel is remembered and joined, and a
   * later call replaces any earlier pending channel.
   */
  public void joinAndTalk(int channelId) {
    final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
    final Channel currentChannel = (currentUser != null) ? currentUser.getChannel() : null;
    if (currentChannel == null) {
      return;
    }

    if (currentChannel.getId() == channelId) {
      Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
    } else {
      channelToStartPtt = channelId;
      final ChannelPlugin channelPlugin =
        Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
      channelPlugin.joinChannelIfPossible(channelId);
    }
  }

  public void reset() {
    channelToStartPtt = null;
  }
}
