package norvivex.plugins.sip_bridge.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Who may edit the SIP role catalogue: users whose "sip_role_mgr" config is "1".
 */
public final class SipRoleManagement {

    private SipRoleManagement() {
    }

    public static boolean canEditRoles(String sipRoleMgr) {
        return "1".equals(StringUtils.trim(sipRoleMgr));
    }
}
