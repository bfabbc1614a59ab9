/*
 * Handles a stream start in a zone by writing a log line.
 */
package norvivex.plugins.map.event.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.maptooljs.bean.zone.ZoneBean;

/**
 * A user's stream started in a zone. A zone has no message or channel for streams, so the event is
 * only logged.
 */
public class StreamingInEventHandler implements MapEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(StreamingInEventHandler.class);

    @Override
    public void handle(int userId, ZoneBean zoneBean) {
        // One info line with the user id and the zone's item name; nothing is sent or changed.
        logger.info("Zone streaming_in: user={}, zone={}", userId, zoneBean.getItemName());
    }
}
