/*
 * A callback for each voice frame, sent by the current user or received from another, with its
 * user and channel.
 */
package norvivex.audio;

import norvivex.model.Channel;
import norvivex.model.User;

/**
 * Told about every voice frame the current user sends and every frame received from others.
 */
public interface AudioListener {
    void onVoiceSent(byte[] frame, User currentUser, Channel currentChannel);

    void onVoiceReceived(byte[] frame, User userFrom, Channel userChannel);
}
