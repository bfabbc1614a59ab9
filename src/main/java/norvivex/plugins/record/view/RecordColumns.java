/*
 * Shared helpers for the record tables that make read-only text columns and turn stored values
 * into display text. User and channel ids are resolved through the global user manager and the
 * channel plugin, falling back to the raw id.
 */
package norvivex.plugins.record.view;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.record.RecordPlugin;

/**
 * Column helpers of the record tables: a column of a value, the date-time text, user and channel
 * names.
 */
public final class RecordColumns {

    /**
     * Seconds precision, shown in the system default time zone.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private RecordColumns() {
    }

    public static <T> TableColumn<T, String> column(String titleKey, Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(RecordPlugin.getResourceByName(titleKey));
        column.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(value.apply(features.getValue())));
        return column;
    }

    public static String dateTime(Long millis) {
        // A null time gives an empty cell instead of an error.
        return millis == null ? "" : DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    public static String userName(Integer userId) {
        User user = userId == null ? null : Globals.SERVICE.getUserManager().getUser(userId);
        // An unknown id shows as the number, for example "42". A null id shows as "null", because
        // String.valueOf takes the Object overload.
        return user != null ? user.getName() : String.valueOf(userId);
    }

    public static String channelName(Integer channelId) {
        Channel channel = channelId == null ? null
                : Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).getChannel(channelId);
        // Uses the same fallback to the raw id as userName.
        return channel != null ? channel.getName() : String.valueOf(channelId);
    }
}
