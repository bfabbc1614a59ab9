/*
 * Holds one key and one value behind read-only accessors; CallQueueSourceRule.metaValue matches on
 * the key exactly and returns the value as stored.
 */
package norvivex.plugins.call_queue.entry.request;

/**
 * One key/value pair of a call request's meta data (e.g. analog_tsc_sequence, sip_phones).
 */
public class MetaKeyValue {
    private String key;
    private String value;

    public MetaKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
