/*
 * Edits a time range as two date pickers and two HH:mm text fields and converts them to epoch
 * milliseconds in the system time zone. When the view is not a range, only the start controls are
 * shown, but validation still fills the end controls. getFrom and getTo throw while a date is
 * empty or a time does not parse, which validateAndSetDefaultValueIfNeeded prevents by filling
 * every part.
 */
package norvivex.dc.component.restrictions;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A time range (from, to: a date and an HH:mm time each), or only its start when it is no range.
 * Missing parts become today 00:00 and now; a start after the end is kept as it is.
 */
public class DateTimeConditionView extends AbstractConditionView {

    private final DatePicker fromDate = new DatePicker();
    private final TextField fromTime = new TextField();
    private final DatePicker toDate = new DatePicker();
    private final TextField toTime = new TextField();
    /**
     * Set once in the constructor; decides whether the end controls are shown.
     */
    private final boolean range;

    public DateTimeConditionView(String title, boolean range) {
        this(title, range, new HBox(4));
    }

    private DateTimeConditionView(String title, boolean range, HBox editor) {
        super(title, editor);
        this.range = range;
        fromTime.setPrefColumnCount(4);
        toTime.setPrefColumnCount(4);
        editor.getChildren().addAll(fromDate, fromTime);
        if (range) {
            editor.getChildren().addAll(new Label("–"), toDate, toTime);
        }
    }

    public boolean isRange() {
        return range;
    }

    public DatePicker getFromDate() {
        return fromDate;
    }

    public TextField getFromTime() {
        return fromTime;
    }

    public DatePicker getToDate() {
        return toDate;
    }

    public TextField getToTime() {
        return toTime;
    }

    /** The start in epoch milliseconds. */
    public long getFrom() {
        return millis(fromDate.getValue(), fromTime.getText());
    }

    /** The end in epoch milliseconds (to the end of its minute). */
    public long getTo() {
        // The 59,999 ms stretch the end to the last millisecond of its minute: 14:05 ends at
        // 14:05:59.999, so the whole of that minute is included.
        return millis(toDate.getValue(), toTime.getText()) + 59_999;
    }

    private static long millis(LocalDate date, String time) {
        // LocalTime.parse accepts ISO times such as 09:05 or 09:05:30, but "9:05" does not parse.
        return LocalDateTime.of(date, LocalTime.parse(time.trim())).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        LocalDateTime now = LocalDateTime.now();
        if (fromDate.getValue() == null) {
            // Each part is checked on its own, so a valid date keeps its value even when the time
            // beside it is replaced.
            fromDate.setValue(now.toLocalDate());
        }
        if (!isTime(fromTime.getText())) {
            fromTime.setText("00:00");
        }
        if (toDate.getValue() == null) {
            toDate.setValue(now.toLocalDate());
        }
        if (!isTime(toTime.getText())) {
            // %02d pads with zeros, so 9:05 in the morning becomes "09:05", which isTime and
            // millis accept.
            toTime.setText(String.format("%02d:%02d", now.getHour(), now.getMinute()));
        }
    }

    private static boolean isTime(String text) {
        try {
            LocalTime.parse(text.trim());
            return true;
        } catch (DateTimeParseException | NullPointerException invalid) {
            return false;
        }
    }
}
