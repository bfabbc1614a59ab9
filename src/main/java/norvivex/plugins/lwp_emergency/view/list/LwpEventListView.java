/*
 * Builds a table of emergency events with four text columns, each filled by a function from an
 * event to a string and titled from the LWP plugin's resources. User ids are shown as user names
 * and type codes as labels. A custom sort policy lets a SortedList given as items do its own
 * ordering.
 */
package norvivex.plugins.lwp_emergency.view.list;

import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.lwp.LwpPlugin;
import norvivex.plugins.lwp.event.EmergencyEvent;
import norvivex.plugins.lwp.event.EmergencyEventType;

/**
 * One row per emergency event: time, user, type and description. A click on a column header sorts
 * by that column; without one the rows keep the order of the items given.
 */
public class LwpEventListView extends TableView<EmergencyEvent> {

	public LwpEventListView() {
		getStyleClass().add("lwpEventList");
		VBox.setVgrow(this, Priority.ALWAYS);
		setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		getColumns().add(column("time", EmergencyEvent::getTime));
		getColumns().add(column("user", LwpEventListView::userName));
		getColumns().add(column("type", LwpEventListView::typeLabel));
		getColumns().add(column("description", EmergencyEvent::getDescription));
		// A sorted list given as items follows the column sort.
		setSortPolicy(table -> {
			// Setting the table's comparator on the SortedList makes the list reorder itself, and
			// returning true reports the sort as done. When no column is sorted the comparator is
			// null, and a null comparator leaves the SortedList in its source order.
			if (getItems() instanceof SortedList<EmergencyEvent> sorted) {
				sorted.setComparator(getComparator());
				return true;
			}
			return TableView.DEFAULT_SORT_POLICY.call(table);
		});
	}

	private static TableColumn<EmergencyEvent, String> column(String key, Function<EmergencyEvent, String> value) {
		TableColumn<EmergencyEvent, String> column = new TableColumn<>(LwpPlugin.getResourceByName(key));
		column.getStyleClass().add("lwp-column-" + key);
		// Each cell gets a new wrapper holding the string computed at that moment, so it does not
		// follow later changes to the event on its own.
		column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
		return column;
	}

	private static String userName(EmergencyEvent event) {
		User user = Globals.SERVICE.getUserManager().getUser(event.getUserId());
		// An id the user manager does not know, such as 42, is shown as the text "42".
		return user != null ? user.getName() : String.valueOf(event.getUserId());
	}

	private static String typeLabel(EmergencyEvent event) {
		EmergencyEventType type = EmergencyEventType.getByValue(event.getType());
		// A code with no EmergencyEventType is shown as the raw code.
		return type != null ? type.getLabel() : event.getType();
	}
}
