package norvivex.notifications;

/**
 * Priority of a notification sent to the users of the current channel.
 */
public enum NotificationPriority {
    WARNING
}
