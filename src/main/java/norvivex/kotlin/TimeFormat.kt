/*
 * Formats milliseconds either as a clock-style elapsed time or as a local time of day.
 */
package norvivex.kotlin

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * "HH" gives the 24-hour form, for example 14:05.
 */
private val TIME_OF_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** An elapsed time as "mm:ss", or "h:mm:ss" from one hour on; e.g. 75000 gives "01:15". */
fun formatDuration(millis: Long): String {
    // Integer division drops partial seconds, so 1999 ms counts as 1 second.
    val seconds = millis / 1000
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    // For example, 3725000 ms gives h=1, m=2, s=5, which formats as "1:02:05".
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}

/** The local time of day of an epoch-millisecond instant, as "HH:mm". */
fun formatMillisToTime(millis: Long): String =
    TIME_OF_DAY.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
