/*
 * Handles zone_empty messages, which concern the zone rather than a user. The userId argument is
 * ignored, and -1 is passed as the user to both the sender and the tray notification.
 */
package norvivex.plugins.map.event.handler;

import org.apache.commons.lang.StringUtils;

import norvivex.Globals;
import norvivex.plugins.map.event.MessageUtil;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;
import norvivex.plugins.notificationpane.NotificationPanePlugin;
import norvivex.plugins.notificationpane.entityes.ZoneEventEntity;

public class ZoneEmptyEventHandler implements MapEventHandler {

    @Override
    public void handle(int userId, ZoneBean zoneBean) {
        // The channel is tested for null before the comparison, so a missing channel or -1 skips
        // the zone while 0 or more proceeds.
        if (zoneBean.getProperties().getCheckIfEmptyTimeTargetChannel() != null && zoneBean.getProperties().getCheckIfEmptyTimeTargetChannel() >= 0) {

            if (zoneBean.getProperties().isCheckIfEmpty()) {
                if (!StringUtils.isEmpty(zoneBean.getProperties().getCheckEmptyMessage())) {
                    // -1 stands in the user position because no single user triggered this event.
                    MessageUtil.sendMessage(-1, zoneBean.getProperties().getCheckIfEmptyTimeTargetChannel(), zoneBean.getItemName(), zoneBean.getProperties().getCheckEmptyMessage(), zoneBean.getProperties().isEmergencyCheckEmpty());
                }
                // The notification follows only the emergency flag, so it is also shown when the
                // empty-zone message is blank.
                if (!zoneBean.getProperties().isEmergencyCheckEmpty()) {
                    Globals.SERVICE.getTrayNotifications().showNotify(new ZoneEventEntity(NotificationPanePlugin.getResourceByName("zone_event_empty"), -1, zoneBean.getItemName(), zoneBean.getProperties().getCheckEmptyMessage()));
                }
            }
        }
    }
}
