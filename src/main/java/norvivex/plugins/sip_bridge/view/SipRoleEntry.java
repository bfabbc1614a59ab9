package norvivex.plugins.sip_bridge.view;

/**
 * A role as shown in the dial pad's info tooltip: its name and phone number.
 */
public record SipRoleEntry(String name, String phone) {
}
