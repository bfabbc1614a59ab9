/*
 * Describes an emergency notification. The title picks a start or an end key from the notification
 * bundle and appends the type label. The text combines the user name with optional extra info and
 * an optional description.
 */
package norvivex.plugins.notificationpane.entityes;

import org.apache.commons.lang3.StringUtils;

import norvivex.plugins.notificationpane.NotificationPanePlugin;

/**
 * An emergency of another user was raised (or, with ended, is over).
 */
public class EmergencyNotifyEntity extends NotifyEntity {

    private final String userName;
    private final String typeLabel;
    private final String description;
    private final String advUserInfo;
    private final boolean ended;

    public EmergencyNotifyEntity(String userName, String typeLabel, String description, String advUserInfo, boolean ended) {
        this.userName = userName;
        this.typeLabel = typeLabel;
        this.description = description;
        this.advUserInfo = advUserInfo;
        this.ended = ended;
    }

    @Override
    public String getTitle() {
        // ended selects notify_title_emergency_end instead of notify_title_emergency; either one
        // falls back to the key itself when the bundle lacks it.
        String title = NotificationPanePlugin.getResourceByName(ended ? "notify_title_emergency_end" : "notify_title_emergency");
        // A blank type label leaves the title as it is; otherwise the label follows a colon and a
        // space, as in title: Fire.
        return StringUtils.isBlank(typeLabel) ? title : title + ": " + typeLabel;
    }

    /**
     * Example: "Anna (12/3)\nfell down"; the route info and the description are left out when blank.
     */
    @Override
    public String getText() {
        // A null user name starts the text empty, so with only a description set, the text begins
        // with a line break.
        StringBuilder text = new StringBuilder(StringUtils.defaultString(userName));
        if (StringUtils.isNotBlank(advUserInfo)) {
            text.append(" (").append(advUserInfo).append(')');
        }
        if (StringUtils.isNotBlank(description)) {
            text.append('\n').append(description);
        }
        return text.toString();
    }
}
