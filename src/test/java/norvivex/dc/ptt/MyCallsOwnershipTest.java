/*
 * Checks how MyCallsOwnership decides, from a temporary channel's config map, whether a call
 * belongs to a user. Each channel carries one config key, so a match can only come from that key:
 * the creator or added ids in JSON, the id lists in listeners and broadcast_user, or the
 * workstation id. isMyCall's call-bridge flag decides when none of them matches.
 */
package norvivex.dc.ptt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import norvivex.model.Channel;
import norvivex.model.User;

class MyCallsOwnershipTest {

    /**
     * Id 17; the negative cases use ids sharing digits with it, such as 171, 1, 7 and 177, so a
     * substring match would wrongly pass.
     */
    private static final User ME = new User(17, "dispatcher");

    /**
     * Map.of gives an immutable map holding only the single config under test.
     */
    private static Channel channelWith(String key, String value) {
        Channel channel = new Channel(40, "call #1");
        channel.setTemporary(true);
        channel.setConfigs(Map.of(key, value));
        return channel;
    }

    @Test
    void theCreatorOwnsTheCall() {
        assertTrue(MyCallsOwnership.isMyCallByConfig(channelWith("call_extra_info", "{\"creatorId\":17}"), ME));
        assertTrue(MyCallsOwnership.isMyCallByConfig(channelWith("dynamic_call_config", "{\"creatorId\":17}"), ME));
        assertFalse(MyCallsOwnership.isMyCallByConfig(channelWith("dynamic_call_config", "{\"creatorId\":3}"), ME));
    }

    @Test
    void anAddedUserOwnsTheCall() {
        assertTrue(MyCallsOwnership.isMyCallByConfig(
                channelWith("dynamic_call_config", "{\"creatorId\":3,\"userIdsToAdd\":[5,17]}"), ME));
        assertFalse(MyCallsOwnership.isMyCallByConfig(
                channelWith("dynamic_call_config", "{\"creatorId\":3,\"userIdsToAdd\":[5,171]}"), ME));
    }

    @Test
    void listenersAndBroadcastUsersMatchWholeIdsOnly() {
        // Blank and non-numeric entries must be skipped without stopping the match on 17.
        assertTrue(MyCallsOwnership.isMyCallByConfig(channelWith("listeners", "12, ,x,17"), ME));
        assertTrue(MyCallsOwnership.isMyCallByConfig(channelWith("broadcast_user", "17"), ME));
        assertFalse(MyCallsOwnership.isMyCallByConfig(channelWith("broadcast_user", "1,7,177"), ME));
    }

    @Test
    void theWorkstationMatchesTheAlternativeUserId() {
        User withAlternative = new User(17, "dispatcher");
        withAlternative.setConfigs(Map.of("alternative_user_id", "900"));
        assertTrue(MyCallsOwnership.isMyCallByConfig(channelWith("call_workstation_id", "900"), withAlternative));
        assertFalse(MyCallsOwnership.isMyCallByConfig(channelWith("call_workstation_id", "900"), ME));
        // Without alternative_user_id only -20 matches.
        assertTrue(MyCallsOwnership.isMyCallByConfig(channelWith("call_workstation_id", "-20"), ME));
    }

    @Test
    void theCallBridgeFlagDecidesWhenNoConfigMatches() {
        Channel foreign = channelWith("listeners", "3");
        assertFalse(MyCallsOwnership.isMyCall(foreign, ME, false));
        assertTrue(MyCallsOwnership.isMyCall(foreign, ME, true));
        // A null channel is never the user's, even with the flag set.
        assertFalse(MyCallsOwnership.isMyCall(null, ME, true));
    }
}
