package norvivex.dc.ptt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BottomBarCallsVisibilityTest {

    @Test
    void theMiniButtonShowsOnlyForCallsNotListedElsewhere() {
        assertTrue(BottomBarCallsVisibility.isMiniButtonVisible(false, 2, false));
        // No call.
        assertFalse(BottomBarCallsVisibility.isMiniButtonVisible(false, 0, false));
        // The side panel lists the calls.
        assertFalse(BottomBarCallsVisibility.isMiniButtonVisible(true, 2, false));
        // The open BC panel lists them.
        assertFalse(BottomBarCallsVisibility.isMiniButtonVisible(false, 2, true));
    }
}
