/*
 * Contract for one kind of zone event, called with the event's user id and the zone concerned.
 */
package norvivex.plugins.map.event.handler;

import norvivex.plugins.maptooljs.bean.zone.ZoneBean;

/**
 * Acts on one kind of zone event the server reports for a zone the current user manages.
 */
public interface MapEventHandler {

    void handle(int userId, ZoneBean zoneBean);
}
