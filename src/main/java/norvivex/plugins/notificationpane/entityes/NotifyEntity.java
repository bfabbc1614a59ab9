/*
 * Common base of the notification entities; each subclass supplies the title and the text that
 * callers read through these two methods.
 */
package norvivex.plugins.notificationpane.entityes;

/**
 * What a tray notification shows: a title and a text of one or more lines.
 */
public abstract class NotifyEntity {

    public abstract String getTitle();

    public abstract String getText();
}
