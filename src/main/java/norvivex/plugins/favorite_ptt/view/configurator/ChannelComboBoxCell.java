/*
 * List cell for channel combo boxes: it shows the channel name and clears the text for empty or
 * null rows.
 */
package norvivex.plugins.favorite_ptt.view.configurator;

import javafx.scene.control.ListCell;

import norvivex.model.Channel;

/**
 * A channel by its name; the "not selected" entry (id -1) is dimmed.
 */
public class ChannelComboBoxCell extends ListCell<Channel> {

    @Override
    protected void updateItem(Channel item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.getName());
        // The opacity is set on every update because cells are reused; without resetting it to 1,
        // a cell that once showed the id -1 entry would stay dimmed.
        setOpacity(!empty && item != null && item.getId() == -1 ? 0.5 : 1);
    }
}
