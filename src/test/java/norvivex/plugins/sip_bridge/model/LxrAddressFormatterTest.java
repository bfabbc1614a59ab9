package norvivex.plugins.sip_bridge.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import norvivex.plugins.sip_bridge.view.LXRAnalogDialView.LXRType;

class LxrAddressFormatterTest {

    @Test
    void toneSequenceGetsTheClassDigitOfTheCallType() {
        assertEquals("112345", LxrAddressFormatter.encode(LXRType.LXR_CALL, "12 345"));
        assertEquals("212345", LxrAddressFormatter.encode(LXRType.LXR_ANNOUNCEMENT, "12345"));
        assertEquals("312345", LxrAddressFormatter.encode(LXRType.LXR_FZ_CALL, "12345"));
        assertEquals("812345", LxrAddressFormatter.encode(LXRType.LXR_CALL, "812345"));
        assertNull(LxrAddressFormatter.rejectionReason(LXRType.LXR_CALL, "812345"));
    }

    @Test
    void invalidNumbersAreRejectedWithAReason() {
        assertNull(LxrAddressFormatter.encode(LXRType.LXR_CALL, "1234"));
        assertNull(LxrAddressFormatter.encode(LXRType.LXR_CALL, "12a45"));
        assertNull(LxrAddressFormatter.encode(LXRType.LXR_CALL, null));
        assertNotNull(LxrAddressFormatter.rejectionReason(LXRType.LXR_CALL, "1234567"));
    }

    @Test
    void wireNumberKeepsDigitsOnly() {
        assertEquals("112345", LxrAddressFormatter.toWireNumber("1 12-345"));
        assertEquals("", LxrAddressFormatter.toWireNumber(null));
    }
}
