/*
 * Lets other code follow the talking user; TalkingUserPlugin calls every registered listener on
 * each talk start and end.
 */
package norvivex.plugins.talking_user;

import norvivex.model.Channel;
import norvivex.model.User;

public interface TalkingUserChangeListener {

    /**
     * Called on the FX thread. A new talker gives the talker's channel and user, the end of a talk
     * gives null for both; the old values are the previous talker's.
     */
    void onTalkingUserChanged(Channel channel, Channel oldChannel, User talkingUser, User oldTalkingUser);
}
