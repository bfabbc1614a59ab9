/*
 * Bridges manager events to the view: each event is queued on the JavaFX application thread and
 * sent to the matching view method, until free() detaches the view.
 */
package norvivex.plugins.ofsV3.redmine;

import javafx.application.Platform;
import javafx.event.EventHandler;

import norvivex.Globals;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;

/**
 * Hands the manager's results to the view: OK_INIT once the reference data is loaded, OK_RESULT
 * for new issues; an error unblocks the view and is shown.
 */
public class RestServiceEventHandler implements EventHandler<RedmineEvent> {
    /**
     * Set to null by free(); events that arrive later are dropped.
     */
    private OfsV3PluginView view;

    public RestServiceEventHandler(OfsV3PluginView view) {
        this.view = view;
    }

    @Override
    public void handle(RedmineEvent event) {
        // The view is read once into a local, so a free() before the queued run does not null it
        // mid-way; already queued work still reaches the old view.
        OfsV3PluginView target = view;
        if (target == null) {
            return;
        }
        // The work is always queued with Platform.runLater and never run on the calling thread.
        Platform.runLater(() -> {
            if (event.getEventType().equals(RedmineEvent.OK_INIT)) {
                target.onOkInit();
                // The columns kept in the host project's settings, read by the start.
                target.updateVisibleColumnsOnEnabled();
            } else if (event.getEventType().equals(RedmineEvent.OK_RESULT)) {
                target.onOkResult();
            } else if (event.getEventType().equals(RedmineEvent.SERVICE_ERROR)) {
                // The view is unblocked with false before the error text is shown. Any type not
                // tested here, FAULT_INIT included, is ignored.
                target.unblockUI(false);
                Globals.NOTIFICATION_MANAGER.error(OfsV3Plugin.getResourceByName("error_reading_issue_list"));
            }
        });
    }

    public void free() {
        view = null;
    }
}
