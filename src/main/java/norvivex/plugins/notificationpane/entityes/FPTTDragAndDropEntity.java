/*
 * Describes a merged-calls notification with a fixed localized title and a text built from the
 * united call's name and an optional detail.
 */
package norvivex.plugins.notificationpane.entityes;

import norvivex.plugins.notificationpane.NotificationPanePlugin;

/**
 * Calls were joined (dropped onto one another) into the named united call.
 */
public class FPTTDragAndDropEntity extends NotifyEntity {

    private final String name;
    private final String detail;
    private final Object source;

    public FPTTDragAndDropEntity(String name, String detail, Object source) {
        this.name = name;
        this.detail = detail;
        this.source = source;
    }

    @Override
    public String getTitle() {
        return NotificationPanePlugin.getResourceByName("notify_title_calls_merged");
    }

    @Override
    public String getText() {
        // A null or empty detail gives just the name; otherwise one space joins name and detail,
        // e.g. name Call 2 and detail merged give "Call 2 merged".
        return detail == null || detail.isEmpty() ? name : name + " " + detail;
    }
}
