/*
 * Handles disconnect_in_zone messages for a known user when the zone's disconnect check is on and
 * its target channel is 0 or more. It sends the disconnect message if it is not empty, and shows a
 * tray notification unless the check is marked emergency.
 */
package norvivex.plugins.map.event.handler;

import org.apache.commons.lang.StringUtils;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.map.event.MessageUtil;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;
import norvivex.plugins.notificationpane.NotificationPanePlugin;
import norvivex.plugins.notificationpane.entityes.ZoneEventEntity;

public class ZoneDisconnectFromEventHandler implements MapEventHandler {

    @Override
    public void handle(int userId, ZoneBean zoneBean) {
        User user = Globals.SERVICE.getUserManager().getUser(userId);
        // A negative channel such as -1 blocks everything below, including the tray notification,
        // whatever the check flag says.
        if (user != null && zoneBean.getProperties().getCheckDisconnectTargetChannel() >= 0) {

            if (zoneBean.getProperties().isCheckDisconnect()) {
                if (!StringUtils.isEmpty(zoneBean.getProperties().getCheckDisconnectMessage())) {
                    MessageUtil.sendMessage(user.getId(), zoneBean.getProperties().getCheckDisconnectTargetChannel(), zoneBean.getItemName(), zoneBean.getProperties().getCheckDisconnectMessage(), zoneBean.getProperties().isEmergencyCheckDisconnect());
                }
                // Only the emergency flag decides the notice, so an enabled check with an empty
                // message still notifies.
                if (!zoneBean.getProperties().isEmergencyCheckDisconnect()) {
                    Globals.SERVICE.getTrayNotifications().showNotify(new ZoneEventEntity(NotificationPanePlugin.getResourceByName("zone_event_disconnected"), user.getId(), zoneBean.getItemName(), zoneBean.getProperties().getCheckDisconnectMessage()));
                }
            }
        }
    }
}
