/*
 * Notification content for a call. The title is one of two resource keys chosen by the missed
 * flag, and the text is the caller exactly as given.
 */
package norvivex.plugins.notificationpane.entityes;

import norvivex.plugins.notificationpane.NotificationPanePlugin;

/**
 * A call from the given caller is ringing (or, with missed, was not answered).
 */
public class IncomingCallEntity extends NotifyEntity {

    private final String caller;
    private final boolean missed;

    public IncomingCallEntity(String caller, boolean missed) {
        this.caller = caller;
        this.missed = missed;
    }

    @Override
    public String getTitle() {
        // When missed is true the missed-call key is used, otherwise the incoming-call key. Both
        // fields are final, so the title is fixed once the entity is built.
        return NotificationPanePlugin.getResourceByName(missed ? "notify_title_missed_call" : "notify_title_incoming_call");
    }

    @Override
    public String getText() {
        return caller;
    }
}
