/*
 * Holds a number and its display name, fixed at construction; the package-private constructor
 * leaves creation to this package, such as SipContactBuilder.
 */
package norvivex.plugins.sip_bridge.data;

/**
 * A number that can be dialled, with the name shown for it.
 */
public class SipContact {

    private final String sipNumber;
    private final String name;

    SipContact(String sipNumber, String name) {
        this.sipNumber = sipNumber;
        this.name = name;
    }

    public String getSipNumber() {
        return sipNumber;
    }

    public String getName() {
        return name;
    }
}
