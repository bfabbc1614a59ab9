/*
 * Check-box list of the status messages the chat plugin's manager permits, kept in step with a
 * list of selected ids. The constructor registers the panel for channel -1 and builds the boxes.
 * setStatusMessages replaces the selection and rebuilds, and any create, update or delete in the
 * catalogue rebuilds again on the FX thread. stop is the only place the listener is removed, so
 * owners call it when the panel goes away. Without the chat plugin the panel stays empty.
 */
package norvivex.plugins.favorite_ptt.view.configurator;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.chat2.ChatPlugin;
import norvivex.plugins.chat2.message.status_message.StatusMessage;
import norvivex.plugins.chat2.message.status_message.StatusMessageListener;
import norvivex.plugins.chat2.message.status_message.StatusMessageManager;

/**
 * Picks status messages of a STATIC tile: one check box per status message the user may set; the
 * list follows the catalogue until stop().
 */
public class StatusMessagePanel extends VBox implements StatusMessageListener {

    private final Runnable onChange;
    /**
     * The selection survives rebuilds and is never pruned, so ids missing from the catalogue are
     * still returned by getStatusMessageIds.
     */
    private final List<Integer> selected = new ArrayList<>();
    private final StatusMessageManager manager;

    public StatusMessagePanel(Runnable onChange) {
        this.onChange = onChange;
        setSpacing(4);
        ChatPlugin chatPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChatPlugin.class);
        manager = chatPlugin != null ? chatPlugin.getStatusMessageManager() : null;
        if (manager != null) {
            manager.addListener(this, -1);
        }
        updateSTMComboboxes();
    }

    public List<Integer> getStatusMessageIds() {
        // Returns a copy, so callers cannot change the selection.
        return new ArrayList<>(selected);
    }

    public void setStatusMessages(List<Integer> statusMessageIds) {
        selected.clear();
        if (statusMessageIds != null) {
            selected.addAll(statusMessageIds);
        }
        updateSTMComboboxes();
    }

    /** Shows the status messages of the catalogue again. */
    public void updateSTMComboboxes() {
        // The boxes are thrown away on each rebuild; the selected list is the state kept, and each
        // new box starts from it.
        getChildren().clear();
        if (manager == null) {
            return;
        }
        for (StatusMessage stm : manager.getPermittedStatusMessages()) {
            CheckBox box = new CheckBox(stm.getText());
            // The box is selected before its listener is attached, so building the panel never
            // fires onChange.
            box.setSelected(selected.contains(stm.getId()));
            box.selectedProperty().addListener((obs, old, on) -> {
                // The id is removed as an Integer object so that remove works by value;
                // remove(int) would treat it as a list position.
                selected.remove(Integer.valueOf(stm.getId()));
                if (on) {
                    // Removing before adding keeps each id at most once; a re-selected id moves to
                    // the end, e.g. [5, 8] becomes [8, 5] after 5 is unticked and ticked again.
                    selected.add(stm.getId());
                }
                if (onChange != null) {
                    onChange.run();
                }
            });
            getChildren().add(box);
        }
    }

    public void stop() {
        if (manager != null) {
            manager.removeListener(this);
        }
    }

    @Override
    public void statusMessageReceived(int channelId, StatusMessage statusMessage) {
    }

    @Override
    public void statusMessageCreated(StatusMessage statusMessage) {
        // The rebuild is posted with runLater because it changes scene children, which must happen
        // on the FX thread.
        Platform.runLater(this::updateSTMComboboxes);
    }

    @Override
    public void statusMessageUpdated(StatusMessage statusMessage) {
        Platform.runLater(this::updateSTMComboboxes);
    }

    @Override
    public void statusMessageDeleted(Integer statusMessageId) {
        Platform.runLater(this::updateSTMComboboxes);
    }
}
