package norvivex.plugins.map.event.handler;

/**
 * A user left a zone: handled as pass_out (the zone's exit message and notification).
 */
public class ZoneOutEventHandler extends PassOutEventHandler {
}
