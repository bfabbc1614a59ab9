/*
 * Handles block_channel messages by setting the user's allow_ch config to "0". An unknown user id
 * is ignored, and the zone argument is not used.
 */
package norvivex.plugins.map.event.handler;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;

public class BlockChannelChangeEventHandler implements MapEventHandler {

    @Override
    public void handle(int userId, ZoneBean zoneBean) {
        User user = Globals.SERVICE.getUserManager().getUser(userId);
        if (user != null) {
            user.putConfig("allow_ch", "0");
        }
    }
}
