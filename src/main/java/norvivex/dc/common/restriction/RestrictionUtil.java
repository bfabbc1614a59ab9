/*
 * Converts a restriction into the parameters of a paged server request. Both methods accept null
 * and then fall back to the default page size and an empty filter list.
 */
package norvivex.dc.common.restriction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import norvivex.dc.common.restriction.condition.Condition;

/**
 * Turns a restriction into the server's request parameters: the count condition becomes the page
 * size, every other condition one entry of the "filters" JSON array.
 */
public final class RestrictionUtil {

    /**
     * Marks the page-size condition; DefaultRestriction and this class recognise that condition
     * only by this code.
     */
    public static final String COUNT_CODE = "count";
    /**
     * Page size used when a restriction has no count condition.
     */
    public static final int DEFAULT_PER_PAGE = 100;

    private RestrictionUtil() {
    }

    static boolean isCountCondition(Condition<?> condition) {
        // A condition whose code is null is never a count condition.
        return COUNT_CODE.equals(condition.getCode());
    }

    public static int getPerPageValue(Restriction<?> restriction) {
        if (restriction != null) {
            for (Condition<?> condition : restriction.getConditions()) {
                if (isCountCondition(condition)) {
                    try {
                        // The first count condition wins: CountCondition(25) gives "25" and so 25.
                        // A value that does not parse falls back to DEFAULT_PER_PAGE.
                        return Integer.parseInt(condition.getStringValue());
                    } catch (NumberFormatException ignored) {
                        return DEFAULT_PER_PAGE;
                    }
                }
            }
        }
        return DEFAULT_PER_PAGE;
    }

    /**
     * Example: one subtype condition gives [{"code":"subtype","operation":"=","value":"sos"}]; a
     * restriction with only a count condition gives [].
     */
    public static String getJson(Restriction<?> restriction) {
        JsonArray filters = new JsonArray();
        if (restriction != null) {
            for (Condition<?> condition : restriction.getConditions()) {
                if (isCountCondition(condition)) {
                    continue;
                }
                JsonObject filter = new JsonObject();
                filter.addProperty("code", condition.getCode());
                filter.addProperty("operation", condition.getOperation() != null ? condition.getOperation().getCode() : null);
                List<String> values = condition.getStringValues();
                // A multi-value condition sends a "values" array, such as a BETWEEN range with its
                // lower and upper bound, and a single-value condition sends a "value" string, so a
                // filter never has both.
                if (values != null) {
                    JsonArray array = new JsonArray();
                    values.forEach(array::add);
                    filter.add("values", array);
                } else {
                    filter.addProperty("value", condition.getStringValue());
                }
                filters.add(filter);
            }
        }
        // The filters appear in the order that getConditions returns the conditions.
        return filters.toString();
    }
}
