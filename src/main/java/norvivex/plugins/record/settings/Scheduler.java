/*
 * Models the weekly recording schedule and answers, for a given moment, whether a service is
 * recorded. Each row's start is placed on a minute-of-week axis beginning Monday 00:00, and the
 * enabled row whose start lies closest before the moment wins. The day and service lists are
 * returned live, and the schedule table edits them in place.
 */
package norvivex.plugins.record.settings;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * One row of the recording schedule: from {@link #getTime()} (minutes after midnight) on each of its
 * days, the listed services are recorded until the next enabled row of the week takes over. A week
 * with a single enabled row therefore records its services all the time.
 */
public class Scheduler {

    /** The order gives the recorder-state indicators (child ordinal + 1 of the state box). */
    public enum Services {
        Audio, Video, Messages, Gps, Indoor
    }

    public enum Days {
        Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
    }

    /**
     * A new row covers every day and every service from midnight and is enabled, so on its own it
     * records everything.
     */
    private List<Days> days = new ArrayList<>(Arrays.asList(Days.values()));
    private int time = 0;
    private List<Services> services = new ArrayList<>(Arrays.asList(Services.values()));
    private boolean enabled = true;

    public List<Days> getDays() {
        return days;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public List<Services> getServices() {
        return services;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether the service is recorded at that moment: the enabled row that started last before it
     * (going back over the week) decides; with no enabled row nothing is recorded.
     */
    public static boolean isRecorded(Collection<Scheduler> schedulers, Services service, LocalDateTime at) {
        // Minute of the week with Monday at 0, matching the Days ordinals: Wednesday 08:30 gives
        // 2*1440 + 510 = 3390.
        int now = (at.getDayOfWeek().getValue() - 1) * 1440 + at.getHour() * 60 + at.getMinute();
        Scheduler current = null;
        int best = Integer.MAX_VALUE;
        for (Scheduler scheduler : schedulers) {
            if (!scheduler.isEnabled()) {
                continue;
            }
            // A row with an empty day list never takes part.
            for (Days day : scheduler.getDays()) {
                int start = day.ordinal() * 1440 + scheduler.getTime();
                // Minutes since that start, wrapping back over the week.
                int since = Math.floorMod(now - start, 7 * 1440);
                // For now 0 (Monday 00:00) and a Sunday 22:00 start (9960), floorMod gives 120. A
                // start exactly at now gives 0 and wins. The strict less-than keeps the first row
                // found when two rows tie.
                if (since < best) {
                    best = since;
                    current = scheduler;
                }
            }
        }
        // When every row is disabled or has no days, no row is chosen and the answer is false.
        return current != null && current.getServices().contains(service);
    }
}
