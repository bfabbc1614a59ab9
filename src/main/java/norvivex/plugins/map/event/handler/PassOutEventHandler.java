/*
 * Handles pass_out messages when the zone monitors exit. It sends the zone's exit message to its
 * target channel and shows a tray notification unless the message is marked emergency. An unknown
 * user or a zone with exit monitoring turned off produces nothing.
 */
package norvivex.plugins.map.event.handler;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.map.event.MessageUtil;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;
import norvivex.plugins.notificationpane.NotificationPanePlugin;
import norvivex.plugins.notificationpane.entityes.ZoneEventEntity;

public class PassOutEventHandler implements MapEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(PassOutEventHandler.class);

    @Override
    public void handle(int userId, ZoneBean zoneBean) {
        User user = Globals.SERVICE.getUserManager().getUser(userId);

        if (user == null) {
            return;
        }

        // This handler reads the exit-side properties, while PassInEventHandler reads the
        // entry-side ones. canHandle has already made sure the properties exist.
        if (zoneBean.getProperties().isMonitoringOut()) {
            Integer targetChannel = zoneBean.getProperties().getMessageOutTargetChannel();
            String message = zoneBean.getProperties().getMessageOut();
            boolean emergency = zoneBean.getProperties().isEmergencyMessageOut();

            // Needs non-empty text and a channel of 0 or more. For example, a channel of 0 with
            // text sends, while a null or negative channel falls through to the warning.
            if (!StringUtils.isEmpty(message) && targetChannel != null && targetChannel >= 0) {
                logger.info("Zone pass_out: user={}, zone={}, channel={}, emergency={}", user.getName(), zoneBean.getItemName(), targetChannel, emergency);
                MessageUtil.sendMessage(user.getId(), targetChannel, zoneBean.getItemName(), message, emergency);
            } else {
                // The log states only whether the message is set, keeping its text out of the log.
                logger.warn("Zone pass_out skipped: user={}, zone={}, message={}, targetChannel={}",
                        user.getName(), zoneBean.getItemName(), message != null ? "set" : "null", targetChannel);
            }

            // The notice ignores whether sending happened, so a zone with no exit text still
            // notifies unless it is marked emergency.
            if (!emergency) {
                Globals.SERVICE.getTrayNotifications().showNotify(new ZoneEventEntity(NotificationPanePlugin.getResourceByName("zone_event_out"), user.getId(), zoneBean.getItemName(), message));
            }
        }
    }
}
