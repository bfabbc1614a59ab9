/*
 * Registers the SIP bridge's settings under fixed integer keys with their defaults and reads them
 * back as flags or raw text.
 */
package norvivex.plugins.sip_bridge.model;

import norvivex.settings.Settings;

/**
 * SIP bridge settings of the dispatcher: the own SIP number, the telephony subsystems shown on
 * the dial pad (flags stored as "1"/"0") and the selected roles as SipRoleConfig JSON.
 */
public class SipBridgeSettings extends Settings {

    /**
     * Each constant is the key passed to registerSetting and getApplicationSetting, so the values
     * must differ.
     */
    public static final int SIP_RESOURCE_KEY = 0;
    public static final int SIP_RESOURCE_SIP = 1;
    public static final int SIP_RESOURCE_LXR = 2;
    public static final int SIP_LXR_KRS = 3;
    public static final int SIP_RESOURCE_TETRA = 4;
    public static final int SIP_RESOURCE_SSB = 5;
    public static final int SIP_ROLE_SELECTED = 6;

    public SipBridgeSettings() {
        // SIP_RESOURCE_KEY starts empty and has no typed getter in this class.
        registerSetting(SIP_RESOURCE_KEY, "sip_resource", "", null);
        // By default SIP, LXR and TETRA are shown, while the KRS and SSB options start off.
        registerSetting(SIP_RESOURCE_SIP, "sip_resource_sip", "1", null);
        registerSetting(SIP_RESOURCE_LXR, "sip_resource_lxr", "1", null);
        registerSetting(SIP_LXR_KRS, "sip_lxr_krs", "0", null);
        registerSetting(SIP_RESOURCE_TETRA, "sip_resource_tetra", "1", null);
        registerSetting(SIP_RESOURCE_SSB, "sip_resource_ssb", "0", null);
        // An empty selection is the JSON object without roles, as the readers parse it.
        registerSetting(SIP_ROLE_SELECTED, "sip_role_selected", "{}", null);
    }

    public boolean isSipEnabled() {
        return isOn(SIP_RESOURCE_SIP);
    }

    public boolean isLxrEnabled() {
        return isOn(SIP_RESOURCE_LXR);
    }

    public boolean isLxrKrsEnabled() {
        return isOn(SIP_LXR_KRS);
    }

    public boolean isTetraEnabled() {
        return isOn(SIP_RESOURCE_TETRA);
    }

    public boolean isSsbEnabled() {
        return isOn(SIP_RESOURCE_SSB);
    }

    public String getSelectedRoles() {
        return getApplicationSetting(SIP_ROLE_SELECTED);
    }

    private boolean isOn(int key) {
        // Only the exact text "1" means on; "0", "true" or a missing value all read as off.
        return "1".equals(getApplicationSetting(key));
    }
}
