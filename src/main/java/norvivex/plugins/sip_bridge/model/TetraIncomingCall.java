package norvivex.plugins.sip_bridge.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules for the channel configs of an incoming TETRA call.
 * <p>
 * A party is written as call-type prefix and address, the address of a subscriber marked with
 * "s": "1-s4711" is the individual subscriber with SSI 4711. Accepted members are kept in
 * "tetra_permanent_members" as a ';'-separated list of parties.
 */
public final class TetraIncomingCall {

    private static final String SSI_MARK = "s";

    private TetraIncomingCall() {
    }

    /**
     * "tetra_incoming" = "1" marks the channel of an incoming call.
     */
    public static boolean isIncomingCallChannel(String tetraIncoming) {
        return "1".equals(StringUtils.trim(tetraIncoming));
    }

    /**
     * The call is for this dispatcher when the dialled ISSI equals its own, spaces ignored. A
     * dispatcher without an ISSI gets no call.
     */
    public static boolean isForMe(String dialledIssi, String myIssi) {
        String mine = StringUtils.deleteWhitespace(myIssi);
        return StringUtils.isNotEmpty(mine) && mine.equals(StringUtils.deleteWhitespace(dialledIssi));
    }

    public static boolean answeredAlready(String tetraPermanentMembers) {
        return StringUtils.isNotBlank(tetraPermanentMembers);
    }

    public static boolean rejectedAlready(String tetraAction) {
        return "reject".equals(StringUtils.trim(tetraAction));
    }

    /**
     * The address of a party without its call-type prefix and subscriber mark: "1-s4711" gives
     * "4711". Null gives "".
     */
    public static String callerLabel(String callingParty) {
        String label = StringUtils.trimToEmpty(callingParty);
        int dash = label.indexOf('-');
        if (dash >= 0) {
            label = label.substring(dash + 1);
        }
        if (label.startsWith(SSI_MARK)) {
            label = label.substring(SSI_MARK.length());
        }
        return label.trim();
    }

    /**
     * The members to write when the call is accepted: the members already there plus the calling
     * party, each once.
     */
    public static String answerMembers(String tetraPermanentMembers, String callingParty) {
        List<String> members = new ArrayList<>();
        Arrays.stream(StringUtils.defaultString(tetraPermanentMembers).split(";"))
                .map(String::trim)
                .filter(m -> !m.isEmpty() && !members.contains(m))
                .forEach(members::add);
        String caller = StringUtils.trimToEmpty(callingParty);
        if (!caller.isEmpty() && !members.contains(caller)) {
            members.add(caller);
        }
        return String.join(";", members);
    }

    /**
     * An individual caller is a party with the individual call type prefix ("1-").
     */
    public static boolean isIndividualCaller(String callingParty) {
        return StringUtils.trimToEmpty(callingParty).startsWith(TetraTileMode.TETRA_NONE.getCallTypePrefix());
    }
}
