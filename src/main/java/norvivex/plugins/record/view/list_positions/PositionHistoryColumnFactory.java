/*
 * Builds the text columns of the position history table: time, user name and coordinates.
 */
package norvivex.plugins.record.view.list_positions;

import java.util.Locale;

import javafx.scene.control.TableColumn;

import norvivex.plugins.record.datastorage.positions.PositionHistory;
import norvivex.plugins.record.view.RecordColumns;

public final class PositionHistoryColumnFactory {

    private PositionHistoryColumnFactory() {
    }

    public static TableColumn<PositionHistory, String> createDateTimeColumn() {
        return RecordColumns.column("date_time", p -> RecordColumns.dateTime(p.getDate()));
    }

    public static TableColumn<PositionHistory, String> createUserColumn() {
        // An unknown user falls back to the numeric id.
        return RecordColumns.column("user_name", p -> RecordColumns.userName(p.getUserId()));
    }

    public static TableColumn<PositionHistory, String> createGpsColumn() {
        // Six decimals with a dot in every locale: latitude 52.5 and longitude 13.4 show as
        // "52.500000, 13.400000".
        return RecordColumns.column("position_column",
                p -> String.format(Locale.ROOT, "%.6f, %.6f", p.getLatitude(), p.getLongitude()));
    }
}
