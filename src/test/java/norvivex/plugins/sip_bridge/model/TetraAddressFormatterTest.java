package norvivex.plugins.sip_bridge.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TetraAddressFormatterTest {

    @Test
    void tetraSsiIsOneToEightDigitsUpTo24Bit() {
        assertTrue(TetraAddressFormatter.isValid(AddressingMode.TETRA, " 004711 "));
        assertTrue(TetraAddressFormatter.isValid(AddressingMode.TETRA, "16777215"));
        assertFalse(TetraAddressFormatter.isValid(AddressingMode.TETRA, "16777216"));
        assertFalse(TetraAddressFormatter.isValid(AddressingMode.TETRA, "0"));
        assertFalse(TetraAddressFormatter.isValid(AddressingMode.TETRA, "47a1"));
        assertFalse(TetraAddressFormatter.isValid(AddressingMode.TETRA, ""));
        assertEquals("4711", TetraAddressFormatter.format(AddressingMode.TETRA, "004711"));
    }

    @Test
    void ssbNumbersArePaddedToTheirLength() {
        assertEquals("00042", TetraAddressFormatter.format(AddressingMode.FZG, "42"));
        assertFalse(TetraAddressFormatter.isValid(AddressingMode.FZG, "123456"));
        assertEquals("000042", TetraAddressFormatter.format(AddressingMode.ROUTE_RUN, "42"));
        assertTrue(TetraAddressFormatter.acceptsInput(AddressingMode.FZG, ""));
        assertFalse(TetraAddressFormatter.acceptsInput(AddressingMode.FZG, "123456"));
    }

    @Test
    void callTypePrefixesComposeAndStrip() {
        String wire = TetraTileMode.TETRA_STATIC.getCallTypePrefix()
                + TetraAddressFormatter.format(AddressingMode.TETRA, "0815");
        assertEquals("2-815", wire);
        assertEquals(TetraTileMode.TETRA_STATIC, TetraTileMode.fromSipNumber(wire));
        assertEquals("815", TetraAddressFormatter.stripCallTypePrefix(wire));
        assertEquals("815", TetraAddressFormatter.stripCallTypePrefix("815"));
        assertEquals(TetraTileMode.TETRA_NONE, TetraTileMode.fromSipNumber("815"));
        assertEquals("1-4711", TetraAddressFormatter.encodeTetraSsi(AddressingMode.TETRA, "4711"));
        assertEquals("4-00042", TetraAddressFormatter.encodeTetraSsi(AddressingMode.FZG, "00042"));
        assertEquals(TetraTileMode.FZG, TetraTileMode.fromFavoritePtt("815", AddressingMode.FZG));
        assertArrayEquals(new TetraTileMode[]{TetraTileMode.TETRA_NONE, TetraTileMode.TETRA_STATIC,
                TetraTileMode.TETRA_DYNAMIC}, TetraTileMode.getTetraOnly());
    }

    @Test
    void incomingCallPartiesAndMembers() {
        assertTrue(TetraIncomingCall.isIndividualCaller("1-s4711"));
        assertFalse(TetraIncomingCall.isIndividualCaller("2-s4711"));
        assertEquals("4711", TetraIncomingCall.callerLabel("1-s4711"));
        assertEquals("1-s1;1-s4711", TetraIncomingCall.answerMembers("1-s1", "1-s4711"));
        assertEquals("1-s4711", TetraIncomingCall.answerMembers("", "1-s4711"));
        assertTrue(TetraIncomingCall.isForMe("47 11", "4711"));
        assertFalse(TetraIncomingCall.isForMe("4711", ""));
    }
}
