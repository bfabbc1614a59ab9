/*
 * Gathers the distinct values a column extractor yields across all contacts, for that column's
 * dropdown filter.
 */
package norvivex.plugins.phone_book;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

import norvivex.plugins.sip_bridge.model.VCard;

/**
 * The values a column holds, for its dropdown filter.
 */
public final class ColumnValues {

    private ColumnValues() {
    }

    /** The distinct non-blank cell texts, sorted case-insensitively. */
    public static List<String> distinct(List<VCard> contacts, Function<VCard, String> extractor) {
        // Sorts case-insensitively first and then by natural order to break ties. So "Berlin" and
        // "berlin" stay as two entries, while identical texts collapse into one.
        TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.thenComparing(Function.identity()));
        for (VCard contact : contacts) {
            String value = extractor.apply(contact);
            if (value != null && !value.isBlank()) {
                values.add(value);
            }
        }
        // Returns an unmodifiable copy in the set's sorted order.
        return List.copyOf(values);
    }
}
