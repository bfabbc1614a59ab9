/*
 * Holds the journal URL pattern and turns response bodies into Java values. read parses the UTF-8
 * body as one JSON object, and entries, count and entry take their value from it with one shared
 * Gson.
 */
package norvivex.plugins.journal.entry.request;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.apache.http.HttpResponse;

import norvivex.plugins.journal.entry.JournalEntry;

/**
 * The paths of the server's journal entries, {host}:{port}/api/journal/v1/entries, and the reading
 * of their JSON answers.
 */
public final class JournalEntriesResponse {
    /**
     * A format pattern whose first two slots are host and then port. Callers append the rest of
     * the path, along with any further %d slot.
     */
    public static final String PATH = "%s:%d/api/journal/v1/entries";
    private static final Gson gson = new Gson();
    /**
     * TypeToken keeps the List element type that erasure would lose, so Gson builds JournalEntry
     * objects.
     */
    private static final Type LIST_TYPE = new TypeToken<List<JournalEntry>>() {}.getType();

    private JournalEntriesResponse() {
    }

    /** The body as a JSON object. */
    static JsonObject read(HttpResponse httpResponse) throws java.io.IOException {
        // try-with-resources closes the content stream even when parsing fails.
        try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
            // A body that is not a JSON object, such as an array, makes getAsJsonObject throw
            // IllegalStateException.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The "entries" array of the body; empty without one. */
    public static List<JournalEntry> entries(HttpResponse httpResponse) throws java.io.IOException {
        JsonObject body = read(httpResponse);
        // A body without an "entries" key gives a new empty list, not null.
        return body.has("entries") ? gson.fromJson(body.getAsJsonArray("entries"), LIST_TYPE) : new ArrayList<>();
    }

    /** The "count" of the body. */
    public static long count(HttpResponse httpResponse) throws java.io.IOException {
        return read(httpResponse).get("count").getAsLong();
    }

    /** One entry: the body itself. */
    static JournalEntry entry(HttpResponse httpResponse) throws java.io.IOException {
        // Unknown JSON keys are ignored, and missing ones leave the field defaults.
        return gson.fromJson(read(httpResponse), JournalEntry.class);
    }
}
