package norvivex.plugins.lwp_emergency.view.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import norvivex.plugins.lwp.event.EmergencyEvent;

class LwpEventComparatorTest {

    private static EmergencyEvent received(int userId, long timestamp) {
        EmergencyEvent event = new EmergencyEvent();
        event.setUserId(userId);
        event.setReceiveTimestamp(timestamp);
        return event;
    }

    @Test
    void ascendingPutsTheOldestFirstAndDescendingTheNewest() {
        EmergencyEvent old = received(1, 1000);
        EmergencyEvent newer = received(2, 2000);
        EmergencyEvent sameTimeOtherUser = received(3, 2000);
        List<EmergencyEvent> events = new ArrayList<>(List.of(newer, sameTimeOtherUser, old));

        events.sort(new LwpEventComparator(true));
        assertEquals(List.of(old, newer, sameTimeOtherUser), events);

        events.sort(new LwpEventComparator(false));
        assertEquals(List.of(sameTimeOtherUser, newer, old), events);
    }
}
