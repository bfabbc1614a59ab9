/*
 * Converts between epoch milliseconds and RFC 3339 strings, and formats such strings for display
 * in each timestamp's own offset.
 */
package norvivex.dc.common;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Timestamps exchanged with the server are RFC 3339 strings with an offset, for example
 * {@code 2024-05-17T14:05:33+02:00} (fractional seconds and {@code Z} are accepted when parsing).
 */
public final class TimeUtils {

    /**
     * XXX writes the offset as +02:00, and as Z for UTC; no fractional seconds are written.
     */
    private static final DateTimeFormatter RFC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME_ZONE_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss XXX");

    private TimeUtils() {
    }

    /** Epoch milliseconds of an RFC 3339 timestamp; a missing timestamp counts as 0. */
    public static long getTimeMillis(String rfcTime) {
        if (rfcTime == null || rfcTime.isEmpty()) {
            return 0;
        }
        // OffsetDateTime.parse needs an offset in the string; a string without one throws
        // DateTimeParseException.
        return OffsetDateTime.parse(rfcTime).toInstant().toEpochMilli();
    }

    /** Epoch milliseconds as an RFC 3339 timestamp in the local time zone, to the second. */
    public static String toRfcString(long timeMillis) {
        // The milliseconds are dropped in the output, so a round trip through getTimeMillis can
        // lose up to 999 ms.
        return RFC_FORMAT.format(Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()));
    }

    /** The calendar date of an RFC 3339 timestamp, in its own offset, as dd.MM.yyyy. */
    public static String getDate(String rfcTime) {
        // The date is taken in the string's offset, not the local zone: 2024-05-17T23:30:00-05:00
        // gives 17.05.2024 even where it is already the 18th.
        return DATE_FORMAT.format(OffsetDateTime.parse(rfcTime));
    }

    /** The time of day of an RFC 3339 timestamp with its offset, e.g. "14:05:33 +02:00". */
    public static String gettimeandzone(String rfcTime) {
        return TIME_ZONE_FORMAT.format(OffsetDateTime.parse(rfcTime));
    }
}
