/*
 * Collects the outcome of an import: the accepted VCards plus a Rejection with a 1-based position
 * and a Reason for each refused entry. read parses a JSON array of vCard texts, while CsvContacts
 * fills an instance through the package-private offer and reject. readable tells whether the file
 * could be parsed at all, and total counts accepted and rejected entries together.
 */
package norvivex.plugins.phone_book;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import norvivex.plugins.sip_bridge.model.VCard;

/**
 * The contacts read from an import file: those accepted and, for each rejected entry, its position
 * in the file and the reason.
 */
public final class ImportedContacts {

    /** Why an entry was not taken. */
    public enum Reason {
        NOT_A_VCARD("import_reason_not_a_vcard"),
        EMPTY("import_reason_empty"),
        COLUMNS("import_reason_columns");

        private final String resourceKey;

        Reason(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String resourceKey() {
            return resourceKey;
        }
    }

    /** A rejected entry: its position in the file (from 1) and why. */
    public record Rejection(int position, Reason reason) {
    }

    private final boolean readable;
    private final List<VCard> accepted = new ArrayList<>();
    private final List<Rejection> rejections = new ArrayList<>();

    /**
     * Package-private so only the readers in this package create results; unreadable results stay
     * empty.
     */
    ImportedContacts(boolean readable) {
        this.readable = readable;
    }

    /** Reads a JSON list of vCard texts. */
    public static ImportedContacts read(String json) {
        JsonArray list;
        try {
            JsonElement root = JsonParser.parseString(json);
            // Valid JSON that is not an array, such as an object, is unreadable too.
            if (!root.isJsonArray()) {
                return new ImportedContacts(false);
            }
            list = root.getAsJsonArray();
        } catch (RuntimeException notJson) {
            return new ImportedContacts(false);
        }
        ImportedContacts imported = new ImportedContacts(true);
        for (int i = 0; i < list.size(); i++) {
            JsonElement entry = list.get(i);
            // Entries that are not strings, such as numbers or objects, become "" and are
            // therefore rejected as NOT_A_VCARD.
            String text = entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString() ? entry.getAsString().trim() : "";
            // The check runs on the trimmed text and ignores case, so "begin:vcard…" passes.
            if (!text.toUpperCase().startsWith("BEGIN:VCARD")) {
                imported.reject(i + 1, Reason.NOT_A_VCARD);
            } else {
                // Positions start at 1, so the first array element is position 1.
                imported.offer(i + 1, VCard.parse(text));
            }
        }
        return imported;
    }

    /** Takes the contact unless it has neither a name nor a number. */
    void offer(int position, VCard contact) {
        // A contact counts as named with a non-blank fn and as numbered with any non-blank Tel
        // value; either one is enough to accept it.
        boolean named = contact.fn != null && !contact.fn.isBlank();
        boolean numbered = contact.tels.stream().anyMatch(t -> t.value() != null && !t.value().isBlank());
        if (named || numbered) {
            accepted.add(contact);
        } else {
            reject(position, Reason.EMPTY);
        }
    }

    void reject(int position, Reason reason) {
        rejections.add(new Rejection(position, reason));
    }

    public boolean readable() {
        return readable;
    }

    public boolean isEmpty() {
        return accepted.isEmpty();
    }

    public boolean hasRejected() {
        return !rejections.isEmpty();
    }

    public int rejected() {
        return rejections.size();
    }

    /**
     * Blank CSV rows that the reader skipped appear in neither list.
     */
    public int total() {
        return accepted.size() + rejections.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<VCard> accepted() {
        return accepted;
    }

    public List<Rejection> rejections() {
        return rejections;
    }
}
