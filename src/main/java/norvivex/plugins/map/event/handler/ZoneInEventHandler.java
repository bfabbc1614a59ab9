package norvivex.plugins.map.event.handler;

/**
 * A user entered a zone: handled as pass_in (the zone's entry message and notification).
 */
public class ZoneInEventHandler extends PassInEventHandler {
}
