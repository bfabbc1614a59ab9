/*
 * Checks how VCard parses and writes address-book cards, and which values of canEditRoles grant
 * role editing.
 */
package norvivex.plugins.sip_bridge.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The rules the role catalogue rests on: the vCard text of the address book and who may edit it. */
class SipRoleRulesTest {

    @Test
    void vCardTextIsReadWithFoldedEscapedAndGroupedLinesAndWrittenBackAsJsonSafeText() {
        // The input mixes CRLF and bare LF endings, an escaped comma, an item1. group prefix, a
        // lowercase property with a quoted type, and a folded line. Unfolding drops the fold's
        // leading space, so "+49 30" and "112" become "+49 30112".
        VCard card = VCard.parse("BEGIN:VCARD\r\nVERSION:3.0\r\nUID:r1\r\nFN:Fire desk\\, north\r\n"
                + "item1.TITLE:Desk \"A\"\r\ntel;type=\"work\":+49 30\r\n 112\r\nX-OTHER:x\nEND:VCARD\r\n");
        assertEquals("r1", card.uid);
        assertEquals("Fire desk, north", card.fn);
        assertEquals("Desk \"A\"", card.title);
        assertEquals(List.of(new VCard.Tel("work", "+49 30112")), card.tels);

        // escape makes the serialized card fit inside a JSON string; parsing it back through Gson
        // must give the same fields.
        String json = "{\"vcard\":\"" + VCard.escape(card.serialize()) + "\"}";
        VCard again = VCard.parse(JsonParser.parseString(json).getAsJsonObject().get("vcard").getAsString());
        assertEquals(List.of(card.uid, card.fn, card.title, "+49 30112"), List.of(again.uid, again.fn, again.title, again.getTelOne()));
        // A card with no telephone yields an empty string, not null.
        assertEquals("", new VCard().getTelOne());
    }

    @Test
    void onlyUsersWithSipRoleMgrOneMayEditTheRoles() {
        // Only the value 1, after trimming, grants editing; "true", "0" and null are refused.
        assertTrue(SipRoleManagement.canEditRoles("1"));
        assertTrue(SipRoleManagement.canEditRoles(" 1 "));
        assertFalse(SipRoleManagement.canEditRoles("0"));
        assertFalse(SipRoleManagement.canEditRoles("true"));
        assertFalse(SipRoleManagement.canEditRoles(null));
    }
}
