/*
 * Lets the user pick one server channel from a combo box sorted by name. The list is loaded from
 * the channel plugin when the view is built and reloaded whenever a channel is added, updated or
 * removed, and the current choice is kept.
 */
package norvivex.dc.component.restrictions;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;

/**
 * A channel of the server (kept up to date as a channel listener); none chosen becomes the
 * console's current channel.
 */
public class ChannelIdConditionView extends AbstractConditionView implements ChannelServiceListener {

    private final ComboBox<Channel> comboBox;

    public ChannelIdConditionView(String title) {
        this(title, new ComboBox<>());
    }

    /**
     * The combo box comes in as an argument so that it exists before super, which needs it as the
     * editor, and can still be stored in a field.
     */
    private ChannelIdConditionView(String title, ComboBox<Channel> comboBox) {
        super(title, comboBox);
        this.comboBox = comboBox;
        comboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Channel channel) {
                return channel == null ? "" : channel.getName();
            }

            @Override
            public Channel fromString(String name) {
                // Text is never turned back into a channel.
                return null;
            }
        });
        refresh();
    }

    public ComboBox<Channel> getComboBox() {
        return comboBox;
    }

    public int getChannelId() {
        // Needs a chosen channel; if none is chosen, getValue is null and this throws
        // NullPointerException.
        return comboBox.getValue().getId();
    }

    private static ChannelPlugin channelPlugin() {
        return Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
    }

    private void refresh() {
        // The choice is saved here and set again afterwards, so reloading the items does not lose
        // it.
        Channel selected = comboBox.getValue();
        comboBox.getItems().setAll(channelPlugin().getChannels());
        // Sorted case-insensitively, for example "alpha", "Bravo", "charlie".
        comboBox.getItems().sort(Comparator.comparing(Channel::getName, String.CASE_INSENSITIVE_ORDER));
        comboBox.setValue(selected);
    }

    @Override
    public void onChannelAdded(Channel channel) {
        // runLater does the reload on the JavaFX application thread, whatever thread delivered the
        // event.
        Platform.runLater(this::refresh);
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        Platform.runLater(this::refresh);
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        Platform.runLater(this::refresh);
    }

    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        if (comboBox.getValue() == null) {
            comboBox.setValue(channelPlugin().getCurrentChannel());
        }
    }
}
