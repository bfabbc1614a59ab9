/*
 * Holds the emergency events shown in the journal list and applies replace, add, update and remove
 * operations to them. The view is bound to a SortedList that wraps the observable backing list.
 * Ordering comes from sorting the backing list with LwpEventComparator after each replace, add or
 * update. LwpEmergencyViewController calls every mutating method through Platform.runLater.
 */
package norvivex.plugins.lwp_emergency.view.list;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;

import norvivex.plugins.lwp.event.EmergencyEvent;
import norvivex.plugins.lwp.event.LwpEventService;
import norvivex.plugins.lwp_emergency.view.utils.LwpEventComparator;

public class LwpEventListViewController {

	private final LwpEventListView lwpEventListView;
	private final ObservableList<EmergencyEvent> emergencyEvents;
	private final LwpEventComparator lwpEventComparator;

	public LwpEventListViewController() {
		lwpEventListView = new LwpEventListView();
		emergencyEvents = FXCollections.observableArrayList();
		lwpEventComparator = new LwpEventComparator(false);

		// Because this SortedList has no comparator, it only mirrors the order of the backing
		// list, which is why each change sorts that list itself.
		SortedList<EmergencyEvent> sortedEmergencyEvents = new SortedList<>(emergencyEvents);
		lwpEventListView.setItems(sortedEmergencyEvents);
		lwpEventListView.getStylesheets().addAll("/css/plugins/lwp/lwpcenter.css", "/css/plugins/lwpemergencyjournal/lwpemergencyjournal.css");
	}

	public void setItems(final List<EmergencyEvent> events) {
		// Each incoming event goes through fixEmergencyEventGps before it is stored.
		events.forEach(LwpEventService::fixEmergencyEventGps);
		emergencyEvents.clear();
		emergencyEvents.addAll(events);
		emergencyEvents.sort(lwpEventComparator);
	}

	public void addItem(EmergencyEvent emergencyEvent) {
		LwpEventService.fixEmergencyEventGps(emergencyEvent);
		emergencyEvents.add(emergencyEvent);
		emergencyEvents.sort(lwpEventComparator);
	}

	public void updateItem(EmergencyEvent emergencyEvent) {
		// An entry matches when both its id and its user id equal those of the incoming event. The
		// first match wins, and -1 means none was found.
		int index = -1;
		for (int i = 0; i < emergencyEvents.size(); i++) {
			EmergencyEvent emergency = emergencyEvents.get(i);
			if (emergency.getId() == emergencyEvent.getId() && emergency.getUserId() == emergencyEvent.getUserId()) {
				index = i;
				break;
			}
		}

		// An update for an event that is not in the list is ignored rather than appended.
		if (index == -1) {
			return;
		}

		// The new object replaces the old one, and the list is sorted again because the new state
		// may change its position.
		emergencyEvents.set(index, emergencyEvent);
		emergencyEvents.sort(lwpEventComparator);
	}

	public void removeItems(List<EmergencyEvent> events) {
		// removeAll matches by equals rather than by the id pair used in updateItem, and events
		// that are not present are ignored.
		emergencyEvents.removeAll(events);
	}

	public Node getView() {
		return lwpEventListView;
	}
}
