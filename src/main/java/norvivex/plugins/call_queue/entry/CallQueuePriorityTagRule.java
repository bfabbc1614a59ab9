/*
 * Maps a request's type and priority to table-cell style classes and a label key. Types 1 and 2
 * override the priority, and for type 2 the meta data chooses between two emergency labels.
 */
package norvivex.plugins.call_queue.entry;

import java.util.List;

import norvivex.plugins.call_queue.entry.request.MetaKeyValue;

/**
 * The priority tag of a request: its style classes and the bundle key of its text.
 */
public final class CallQueuePriorityTagRule {

    private CallQueuePriorityTagRule() {
    }

    /**
     * Looks up the "analog_tsc_sequence" value through CallQueueSourceRule.metaValue and lets
     * AnalogCallRequestMeta judge it; a missing key passes null.
     */
    public static boolean isAnalogEmergency(MetaKeyValue[] meta) {
        return AnalogCallRequestMeta.isAnalogEmergency(CallQueueSourceRule.metaValue(meta, "analog_tsc_sequence"));
    }

    public static List<String> styleClasses(int type, int priority, String status) {
        if (type == 1) {
            return List.of("status-cell", "first-to-answer");
        }
        // Type 2 is styled "high" whatever its priority. Type 0 with priority 1 also gives "high";
        // type 0 with priority 0 gives "normal".
        return List.of("status-cell", priority == 1 || type == 2 ? "high" : "normal");
    }

    public static String labelKey(int type, int priority, String status, MetaKeyValue[] meta) {
        // The checks run in the order type 2, type 1, then priority, so a type 1 request with
        // priority 1 still gets the first-to-answer key.
        if (type == 2) {
            return isAnalogEmergency(meta) ? "priority_analog_emergency" : "priority_emergency";
        }
        if (type == 1) {
            return "priority_first_to_answer";
        }
        return priority == 1 ? "priority_high" : "priority_normal";
    }
}
