package norvivex.plugins.sip_bridge.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class VCardTest {

    @Test
    void serializedCardParsesBack() {
        VCard card = new VCard("Desk; North", "+49 30 1");
        card.note = "line1\nline2";
        card.tels.add(new VCard.Tel("TETRA", "4711"));

        VCard parsed = VCard.parse(card.serialize());

        assertEquals(card.uid, parsed.uid);
        assertEquals("Desk; North", parsed.fn);
        assertEquals("line1\nline2", parsed.note);
        assertEquals("+49 30 1", parsed.getTelOne());
        assertEquals(new VCard.Tel("TETRA", "4711"), parsed.tels.get(1));
    }

    @Test
    void foldedLinesAndTypeParametersAreRead() {
        VCard parsed = VCard.parse("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Long\r\n  Name\r\ntel;type=cell:100\r\nEND:VCARD\r\n");
        assertEquals("Long Name", parsed.fn);
        assertEquals(new VCard.Tel("cell", "100"), parsed.tels.get(0));
        assertFalse(parsed.uid.isEmpty());
    }

    @Test
    void escapeMakesAJsonStringBody() {
        assertEquals("a\\\"b\\\\c\\r\\n", VCard.escape("a\"b\\c\r\n"));
    }
}
