package norvivex.plugins.call_queue.entry;

import norvivex.plugins.call_queue.entry.request.MetaKeyValue;
import norvivex.plugins.sip_bridge.model.TetraIncomingCall;

/**
 * Помощники для канала звонка Tetra по запросу из очереди.
 */
public final class TetraCallRequestChannel {

    public static final String KEY_TETRA_SSI = "tetra_ssi";

    private TetraCallRequestChannel() {
    }

    public static boolean isTetraRequest(MetaKeyValue[] meta) {
        // This literal must stay equal to DynamicCallRootRule.TT_TETRA so both classes classify
        // requests the same way.
        return CallQueueSourceRule.isLiogwRequest(meta) && CallQueueSourceRule.hasTechnology(meta, "TT_TETRA");
    }

    /**
     * Имя канала звонка Tetra по идентификатору запроса.
     */
    public static String channelName(long requestId) {
        // For example, request 42 gives "tetra call #42".
        return "tetra call #" + requestId;
    }

    /**
     * SSI абонента из первого участника {@code tetra_permanent_members};
     * {@code null}, если вызов не индивидуальный или SSI не найден.
     */
    public static String subscriberSsi(MetaKeyValue[] meta) {
        String members = CallQueueSourceRule.metaValue(meta, "tetra_permanent_members");
        if (members != null && !members.trim().isEmpty()) {
            // Only the first ';'-separated member is used, so "a-s1;b-s2" yields "a-s1".
            String first = members.split(";")[0].trim();
            if (!TetraIncomingCall.isIndividualCaller(first)) {
                return null; // не индивидуальный вызов
            }
            int dash = first.indexOf('-');
            // Requires an 's' right after the first '-'. Otherwise the result is null, even for an
            // individual caller. An empty label also gives null.
            if (dash >= 0 && dash + 1 < first.length() && first.charAt(dash + 1) == 's') {
                String ssi = TetraIncomingCall.callerLabel(first);
                return ssi.isEmpty() ? null : ssi;
            }
            return null;
        }
        return null;
    }
}
