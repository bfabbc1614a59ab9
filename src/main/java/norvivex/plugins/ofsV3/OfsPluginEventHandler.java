/*
 * Receives side bar events and hands an assigned team to the editor shown in the selected tab.
 */
package norvivex.plugins.ofsV3;

import javafx.event.EventHandler;
import javafx.scene.control.Tab;

import norvivex.plugins.ofsV3.view.OfsV3PluginView;
import norvivex.plugins.ofsV3.view.issue.editor.OFSIssueView;

/**
 * Carries out the side bar's requests on the view: a team assigned goes to the issue of the open
 * editor tab.
 */
public class OfsPluginEventHandler implements EventHandler<OFSPluginEvent> {
    /**
     * Set to null by free(); after that, handle does nothing.
     */
    private OfsV3PluginView view;

    public OfsPluginEventHandler(OfsV3PluginView view) {
        this.view = view;
    }

    @Override
    public void handle(OFSPluginEvent event) {
        // A freed handler ignores every event, and every event type other than the assignment is
        // ignored too.
        if (view == null || !event.getEventType().equals(OFSPluginEvent.ASSIGN_GROUP_TO_ISSUE)) {
            return;
        }
        Tab tab = view.getUiTabHolder().getSelectionModel().getSelectedItem();
        // Only an editor tab takes the group. With the issue list or no tab selected, the request
        // is dropped.
        if (tab != null && tab.getContent() instanceof OFSIssueView issueView) {
            issueView.assignGroup(event.getGroup());
        }
    }

    public void free() {
        view = null;
    }
}
