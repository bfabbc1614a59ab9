/*
 * Keeps contacts in a list guarded by the object's lock; getAll returns a copy, so callers can
 * iterate while another thread clears the list.
 */
package norvivex.plugins.sip_bridge.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SIP contacts known to the dial pad; the controller resolves numbers to names through it.
 */
public class SipContactRepository {

    private final List<SipContact> contacts = new ArrayList<>();

    public synchronized void clear() {
        contacts.clear();
    }

    public synchronized Collection<SipContact> getAll() {
        return new ArrayList<>(contacts);
    }
}
