/*
 * Derives a call label from the channel config: sip_phones when it is non-blank, else tetra_ssi,
 * else null.
 */
package norvivex.plugins.phone_book;

import norvivex.model.Channel;

/**
 * The label of a phone call in the calls panel: the far party's number (a SIP call's "sip_phones",
 * a TETRA call's "tetra_ssi"); null for other calls, which keep their own name.
 */
public final class PhoneBookCallName {

    private PhoneBookCallName() {
    }

    public static String labelFor(Channel channel) {
        String number = channel.getConfig("sip_phones");
        if (number == null || number.isBlank()) {
            number = channel.getConfig("tetra_ssi");
        }
        // A blank tetra_ssi also yields null, so the caller keeps the channel's own name.
        return number == null || number.isBlank() ? null : number;
    }
}
