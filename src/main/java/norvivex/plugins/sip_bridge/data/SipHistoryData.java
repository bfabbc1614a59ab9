/*
 * Carries the two sides of a SIP or LXR call as string maps, plus the journal type; this is the
 * shape written as JSON into a journal record.
 */
package norvivex.plugins.sip_bridge.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of a SIP or LXR journal record, stored as JSON: the dispatcher's side ("current": id,
 * pstn) and the remote side ("client": id, pstn and, for LXR Sel Calls, status, session_id,
 * call_id), plus the journal type.
 */
public class SipHistoryData {

    private Map<String, String> current = new HashMap<>();
    private Map<String, String> client = new HashMap<>();
    private String action;

    /**
     * Leaves both maps empty rather than null, so lookups such as getClient().get work on a fresh
     * object.
     */
    public SipHistoryData() {
    }

    public SipHistoryData(HashMap<String, String> current, HashMap<String, String> client, String action) {
        this.current = current;
        this.client = client;
        this.action = action;
    }

    public Map<String, String> getCurrent() {
        return current;
    }

    public Map<String, String> getClient() {
        return client;
    }
}
