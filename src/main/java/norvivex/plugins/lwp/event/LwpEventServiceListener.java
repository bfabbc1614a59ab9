/*
 * Callbacks for pushed emergency events and for batches added to or removed from the filtered
 * list; the batch callbacks default to doing nothing.
 */
package norvivex.plugins.lwp.event;

import java.util.List;

public interface LwpEventServiceListener {

  void onLwpEventReceived(EmergencyEvent emergencyEvent);
  void onLwpEventUpdated(EmergencyEvent emergencyEvent);

  default void onFilteredLwpEventsReceived(List<EmergencyEvent> emergencyEvents){}
  default void onFilteredLwpEventsRemoved(List<EmergencyEvent> emergencyEvents){}
}
