/*
 * Builds display text for LXR selective-call journal entries. It takes a gate name from the first
 * entry whose client data resolves to a name. It also builds a comma-joined list of client pstn
 * codes in creation-time order, each followed by its status after a colon. format combines both as
 * Name(codes), while formatCodesOnly wraps only the codes in parentheses.
 */
package norvivex.plugins.server_record.record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import norvivex.dc.common.TimeUtils;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.server_record.view.missed_calls.cell.ParticipantCell;

public final class LxrSelCallFormatter {
    private LxrSelCallFormatter() {}

    public static String format(List<UserJournal> entries) {
        String gateName = gateName(entries);
        String codes = codesOnly(entries);
        if (codes.isEmpty()) {
            return gateName == null ? "" : gateName;
        } else {
            // Example: gate "North" with codes "101:busy,102" gives "North(101:busy,102)"; with no
            // gate name the bare codes are returned.
            return gateName == null ? codes : String.format("%s(%s)", gateName, codes);
        }
    }

    public static String formatCodesOnly(List<UserJournal> entries) {
        String codes = codesOnly(entries);
        return codes.isEmpty() ? "" : "(" + codes + ")";
    }

    private static String gateName(List<UserJournal> entries) {
        if (entries == null)
            return null;
        for (UserJournal uj : entries) {
            Map<String, String> client = ParticipantCell.parseData(uj.getData()).getClient();
            if (client != null) {
                String name = ParticipantCell.resolveUserName(client);
                if (name != null)
                    return name;
            }
        }
        return null;
    }

    private static String codesOnly(List<UserJournal> entries) {
        if (entries == null || entries.isEmpty())
            return "";
        List<UserJournal> sorted = new ArrayList<>(entries);
        // Sorting a copy leaves the caller's list order untouched; entries are ordered by
        // createdAt converted to milliseconds.
        sorted.sort(Comparator.comparingLong(uj -> TimeUtils.getTimeMillis(uj.getCreatedAt())));
        List<String> codes = new ArrayList<>();
        for (UserJournal uj : sorted) {
            Map<String, String> client = ParticipantCell.parseData(uj.getData()).getClient();
            if (client == null)
                continue;
            String pstn = client.get("pstn");
            // Entries without a pstn add no code, and a blank status leaves the code as the pstn
            // alone.
            if (StringUtils.isBlank(pstn))
                continue;
            String status = client.get("status");
            codes.add(StringUtils.isNotBlank(status) ? pstn + ":" + status : pstn);
        }
        return codes.stream().collect(Collectors.joining(","));
    }
}
