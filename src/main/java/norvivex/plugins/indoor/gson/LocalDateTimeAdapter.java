/*
 * Reads and writes LocalDateTime values for Gson as ISO text, and maps a JSON null or an empty
 * string to null.
 */
package norvivex.plugins.indoor.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Gson adapter for LocalDateTime as ISO text, e.g. "2024-05-01T12:30:00". On reading, a space
 * instead of the 'T' and a trailing offset are accepted; the offset is dropped.
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

    @Override
    public void write(JsonWriter out, LocalDateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        }
    }

    @Override
    public LocalDateTime read(JsonReader in) throws IOException {
        // The null token must be consumed, or the reader would be left on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString().trim();
        // A blank string after trimming counts as no value, not as a parse error.
        if (text.isEmpty()) {
            return null;
        }
        // The first space after trimming separates the date and the time and becomes 'T';
        // ISO_DATE_TIME also accepts an offset or zone, which LocalDateTime.parse discards; text
        // that does not match throws DateTimeParseException out of read.
        return LocalDateTime.parse(text.replaceFirst(" ", "T"), DateTimeFormatter.ISO_DATE_TIME);
    }
}
