package norvivex.plugins.sip_bridge.view;

import java.util.List;

/**
 * The role selection stored in the settings as JSON: the uid of the main (outgoing) role and the
 * uids of the active (ringing) and passive (silent) incoming roles.
 */
public record SipRoleConfig(String main, List<String> active, List<String> passive) {
}
