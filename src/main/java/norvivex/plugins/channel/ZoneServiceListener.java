/*
 * Callback contract for zone state: implementers get the whole zone list on each change and,
 * separately, the zone that now restricts channels.
 */
package norvivex.plugins.channel;

import java.util.List;

import norvivex.model.Zone;

/**
 * Told when the zone list or the active zone changes.
 */
public interface ZoneServiceListener {

    void onZonesUpdated(List<Zone> zones);

    /**
     * The new active zone, or null when no zone restricts the channels any more.
     */
    void onActiveZoneChanged(Zone zone);
}
