/*
 * Converts a channel to its name and null to ""; fromString always returns null, so typed text
 * never maps back to a channel.
 */
package norvivex.plugins.favorite_ptt.view.configurator;

import javafx.util.StringConverter;

import norvivex.model.Channel;

public class ChannelStringConverter extends StringConverter<Channel> {

    @Override
    public String toString(Channel channel) {
        return channel != null ? channel.getName() : "";
    }

    @Override
    public Channel fromString(String string) {
        return null;
    }
}
