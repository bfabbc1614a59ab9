/*
 * Creates contacts whose number is cleaned as asked and whose display name is never blank.
 */
package norvivex.plugins.sip_bridge.data;

import org.apache.commons.lang3.StringUtils;

public final class SipContactBuilder {

    private SipContactBuilder() {
    }

    /**
     * A contact for the number. A blank name shows the number instead; with normalize the number
     * is stored without whitespace.
     */
    public static SipContact build(String number, String name, boolean normalize) {
        // " 030 12 " with a blank name and normalize true gives "03012" as both the number and the
        // name.
        String n = number == null ? "" : normalize ? number.replaceAll("\\s", "") : number;
        return new SipContact(n, StringUtils.isBlank(name) ? n : name);
    }
}
