/*
 * Holds one role row for the exported settings file: the contact card, its role state and whether
 * the row is selected. All three are fixed at construction and read back through plain getters.
 */
package norvivex.plugins.sip_bridge.view;

import norvivex.plugins.sip_bridge.model.VCard;

/**
 * A role table row as written to and read from the exported role_settings.json.
 */
public class SipRoleItemSerializable {

    private final VCard vCard;
    private final SipRoleItem.RoleState roleState;
    private final boolean selected;

    public SipRoleItemSerializable(VCard vCard, SipRoleItem.RoleState roleState, boolean selected) {
        this.vCard = vCard;
        this.roleState = roleState;
        this.selected = selected;
    }

    public VCard getvCard() {
        return vCard;
    }

    public SipRoleItem.RoleState getRoleState() {
        return roleState;
    }

    public boolean getSelected() {
        return selected;
    }
}
