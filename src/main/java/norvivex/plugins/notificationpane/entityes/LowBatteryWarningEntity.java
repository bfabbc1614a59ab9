/*
 * Notification content for a low battery. The title is a fixed resource key and the text is the
 * user name.
 */
package norvivex.plugins.notificationpane.entityes;

import org.apache.commons.lang3.StringUtils;

import norvivex.plugins.notificationpane.NotificationPanePlugin;

/**
 * The device of the given user reports a low battery. The name may be null for an unknown user.
 */
public class LowBatteryWarningEntity extends NotifyEntity {

    private final String userName;

    public LowBatteryWarningEntity(String userName) {
        this.userName = userName;
    }

    @Override
    public String getTitle() {
        return NotificationPanePlugin.getResourceByName("notify_title_low_battery");
    }

    @Override
    public String getText() {
        // A null name gives an empty text rather than null, so the title stands alone.
        return StringUtils.defaultString(userName);
    }
}
