package norvivex.dc.bus_events;

/**
 * Event bus event: the channel views should show the channels' state again.
 */
public class ChannelsStateRefresh {
}
