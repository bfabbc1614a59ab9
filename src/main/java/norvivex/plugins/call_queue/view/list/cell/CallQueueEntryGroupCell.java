/*
 * Table cell that shows, for a call-queue entry, the name of the channel it targets. updateItem
 * asks callQueueToChannelInfo for the text and shows it in a styled label that carries the same
 * text as its tooltip.
 */
package norvivex.plugins.call_queue.view.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.channel.ChannelPlugin;

/**
 * TableCell showing the channel a request was placed in.
 */
public class CallQueueEntryGroupCell extends TableCell<CallQueueEntry, CallQueueEntry> {
    private final Label label = new Label();

    public CallQueueEntryGroupCell() {
        label.getStyleClass().add("cell-label");
    }

    @Override
    public void updateItem(CallQueueEntry callQueueEntry, boolean empty) {
        super.updateItem(callQueueEntry, empty);
        // Cells are reused while the table scrolls, so an empty or null row must clear the label
        // an earlier entry left behind.
        if (!empty && callQueueEntry != null) {
            String text = callQueueToChannelInfo(callQueueEntry, label, null);
            label.setText(text);
            label.setTooltip(new Tooltip(text));
            setGraphic(label);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    /**
     * The name of the request's channel: the channel the console knows, else the name the request
     * carries. The label and parent arguments are not used.
     */
    public static String callQueueToChannelInfo(CallQueueEntry callQueueEntry, Label label, Object parent) {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        // Without the channel plugin, or for a channel id the plugin does not know, the lookup
        // falls through to the name stored in the entry.
        Channel channel = channelPlugin != null ? channelPlugin.getChannel(callQueueEntry.getTargetChannel()) : null;
        if (channel != null) {
            return channel.getName();
        }
        // A missing stored name gives an empty string, so the method never returns null.
        return callQueueEntry.getChannelName() != null ? callQueueEntry.getChannelName() : "";
    }
}
