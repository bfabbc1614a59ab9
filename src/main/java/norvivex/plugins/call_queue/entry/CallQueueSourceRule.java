/*
 * Pulls single values out of a request's meta array by key; the source and technology checks all
 * build on that one lookup.
 */
package norvivex.plugins.call_queue.entry;

import norvivex.plugins.call_queue.entry.request.MetaKeyValue;

/**
 * Reads where a call request comes from out of its meta data: a request of the radio gateway
 * (LIOGW) names its technology (TT_TETRA, TT_ANALOG_RADIO).
 */
public final class CallQueueSourceRule {
    public static final String KEY_SOURCE = "source";
    public static final String KEY_TECHNOLOGY = "technology";
    public static final String SOURCE_LIOGW = "LIOGW";

    private CallQueueSourceRule() {
    }

    /**
     * Scans in order and returns the first pair whose key matches exactly, with case counting, so
     * with duplicate keys the earlier pair wins. A null array, null items or a missing key yield
     * null.
     */
    public static String metaValue(MetaKeyValue[] meta, String key) {
        if (meta != null) {
            for (MetaKeyValue item : meta) {
                if (item != null && key.equals(item.getKey())) {
                    return item.getValue();
                }
            }
        }
        return null;
    }

    public static boolean isLiogwRequest(MetaKeyValue[] meta) {
        // Calling equalsIgnoreCase on the constant keeps a null source false instead of throwing.
        return SOURCE_LIOGW.equalsIgnoreCase(metaValue(meta, KEY_SOURCE));
    }

    public static String technologyOf(MetaKeyValue[] meta) {
        return metaValue(meta, KEY_TECHNOLOGY);
    }

    public static boolean hasTechnology(MetaKeyValue[] meta, String technology) {
        // Same null-safe form, so a missing technology gives false; the technology argument itself
        // must not be null.
        return technology.equalsIgnoreCase(technologyOf(meta));
    }
}
