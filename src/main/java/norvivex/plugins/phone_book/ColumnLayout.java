/*
 * Records which of the five phone-book columns are shown and in what order. toText writes the
 * layout as text and parse reads it back. parse falls back to the defaults on blank or incomplete
 * text.
 */
package norvivex.plugins.phone_book;

import java.util.ArrayList;
import java.util.List;

/**
 * Which phone-book columns are shown and in what order: the column positions in display order and
 * the hidden ones. Stored as text such as "2,4,0,1,3;1" (order; hidden positions).
 */
public record ColumnLayout(List<Integer> order, List<Integer> hidden) {

    /**
     * All five columns in their natural order, with none hidden.
     */
    public static ColumnLayout defaults() {
        return new ColumnLayout(List.of(0, 1, 2, 3, 4), List.of());
    }

    public boolean isVisible(int index) {
        return !hidden.contains(index);
    }

    public String toText() {
        return join(order) + ";" + join(hidden);
    }

    /** The layout of the text, or the defaults when it does not name each column once. */
    public static ColumnLayout parse(String text) {
        if (text == null || text.isBlank()) {
            return defaults();
        }
        // The -1 limit keeps trailing empty parts, so "0,1,2,3,4;" still splits into an order part
        // and an empty hidden part.
        String[] parts = text.split(";", -1);
        List<Integer> order = ints(parts[0]);
        List<Integer> hidden = parts.length > 1 ? ints(parts[1]) : List.of();
        // The order must name 0 to 4 exactly once: five entries that contain all five values rule
        // out duplicates, so "0,0,1,2,3" fails containsAll. Hidden positions are not checked.
        if (order.size() != 5 || !order.containsAll(List.of(0, 1, 2, 3, 4))) {
            return defaults();
        }
        return new ColumnLayout(order, hidden);
    }

    private static List<Integer> ints(String text) {
        List<Integer> values = new ArrayList<>();
        // Blank pieces are skipped, so "0,,1" reads as [0, 1].
        for (String part : text.split(",")) {
            if (!part.isBlank()) {
                values.add(Integer.parseInt(part.trim()));
            }
        }
        return values;
    }

    private static String join(List<Integer> values) {
        return String.join(",", values.stream().map(String::valueOf).toList());
    }
}
