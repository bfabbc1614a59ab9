package norvivex.plugins.phone_book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import norvivex.plugins.sip_bridge.model.VCard;

/**
 * Finds the existing contact an imported one replaces: the one with the same text (ignoring case
 * and outer blanks) in every chosen column.
 */
public final class MergeIndex {

    private final List<Function<VCard, String>> extractors;
    private final List<Integer> columns;
    private final Map<String, VCard> byKey = new HashMap<>();

    private MergeIndex(List<Function<VCard, String>> extractors, List<Integer> columns) {
        this.extractors = extractors;
        this.columns = columns;
    }

    public static MergeIndex of(List<VCard> existing, List<Function<VCard, String>> extractors, List<Integer> columns) {
        MergeIndex index = new MergeIndex(extractors, columns);
        for (VCard vc : existing) {
            index.byKey.putIfAbsent(index.key(vc), vc);
        }
        return index;
    }

    /** The existing contact matching on the chosen columns, or null (always null without columns). */
    public VCard match(VCard vc) {
        return columns.isEmpty() ? null : byKey.get(key(vc));
    }

    private String key(VCard vc) {
        return columns.stream().map(c -> extractors.get(c).apply(vc).trim().toLowerCase()).collect(Collectors.joining("\u0000"));
    }
}
