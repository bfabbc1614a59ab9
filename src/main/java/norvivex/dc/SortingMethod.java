/*
 * Four orderings for the side bar's channel and user lists, each stored in the settings as its
 * code. fromIndCode reads a stored code back, and comparator builds the ordering for any item
 * type.
 */
package norvivex.dc;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * How the side bar sorts channels and users. The indication code is what the settings store.
 */
public enum SortingMethod {
    ByIdAsc(0),
    ByIdDesc(1),
    ByNameAsc(2),
    ByNameDesc(3);

    private final int indCode;

    SortingMethod(int indCode) {
        this.indCode = indCode;
    }

    public int getIndCode() {
        return indCode;
    }

    /**
     * The method with that code; an unknown or unparsable code (e.g. "null") gives ByIdAsc.
     */
    public static SortingMethod fromIndCode(String indCode) {
        for (SortingMethod method : values()) {
            // Compares text forms, so "2" gives ByNameAsc and a null code matches nothing.
            if (String.valueOf(method.indCode).equals(indCode)) {
                return method;
            }
        }
        return ByIdAsc;
    }

    /**
     * Orders items by this method, given how to read an item's id and name.
     */
    public <T> Comparator<T> comparator(ToIntFunction<T> id, Function<T, String> name) {
        // A null name sorts as the empty string, and case is ignored, so "A" and "b" come out A,
        // b.
        Comparator<T> byName = Comparator.comparing(item -> name.apply(item) == null ? "" : name.apply(item), String.CASE_INSENSITIVE_ORDER);
        // Equal names are ordered by id, which keeps the name order stable.
        Comparator<T> base = this == ByIdAsc || this == ByIdDesc ? Comparator.comparingInt(id) : byName.thenComparingInt(id);
        // Reversing the whole comparator also reverses the id tie-break in ByNameDesc.
        return this == ByIdDesc || this == ByNameDesc ? base.reversed() : base;
    }
}
