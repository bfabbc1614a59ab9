/*
 * Builds the journal's filter bar: a user name field, a count field and an apply button. Pressing
 * apply, or Enter in the user field, turns the two texts into an AND restriction of a count
 * condition and an optional user condition. That restriction replaces the LWP plugin's
 * restriction, and the plugin is then asked for the events again. The private UserCondition record
 * carries the user id both as the server filter text and as a local test.
 */
package norvivex.plugins.lwp_emergency.view.restriction;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.model.User;
import norvivex.plugins.lwp.LwpPlugin;
import norvivex.plugins.lwp.event.EmergencyEvent;

/**
 * The journal's restriction panel: the user whose events are shown (empty for all) and how many.
 * Applying it sets the LWP plugin's restriction and asks the server for the events again.
 */
public class RestrictionViewController {

	private final HBox view = new HBox(6);
	private final TextField userField = new TextField();
	private final TextField countField = new TextField();

	public RestrictionViewController() {
		LwpPlugin lwpPlugin = Globals.SERVICE.getPluginManager().getPlugin(LwpPlugin.class);
		userField.getStyleClass().add("lwp-restriction-user");
		userField.setPromptText(LwpPlugin.getResourceByName("all_users"));
		countField.getStyleClass().add("lwp-restriction-count");
		countField.setPrefColumnCount(4);
		// The count field starts from the page size of the restriction the plugin already holds.
		countField.setText(String.valueOf(RestrictionUtil.getPerPageValue(lwpPlugin.getLwpEventRestriction())));
		Button apply = new Button(LwpPlugin.getResourceByName("apply"));
		apply.getStyleClass().add("lwp-restriction-apply");
		// Each press builds a new restriction from the fields' current texts; nothing from an
		// earlier press is kept.
		apply.setOnAction(e -> {
			lwpPlugin.setLwpEventRestriction(buildRestriction(userField.getText(), countField.getText()));
			lwpPlugin.requestLwpEvents();
		});
		// Enter in the user field fires the same action as the button; the count field has no such
		// shortcut.
		userField.setOnAction(e -> apply.fire());
		view.getStyleClass().add("lwp-restriction");
		view.getChildren().addAll(new Label(LwpPlugin.getResourceByName("user")), userField,
				new Label(LwpPlugin.getResourceByName("count")), countField, apply);
	}

	public Node getView() {
		return view;
	}

	/**
	 * The count (the default page size when it is not a positive number) and, for a known user
	 * name, that user's events only.
	 */
	static Restriction<EmergencyEvent> buildRestriction(String userName, String count) {
		List<Condition<EmergencyEvent>> conditions = new ArrayList<>();
		// Examples: "25" gives 25; "0" fails the greater-than-zero test, and "-3", "abc" and ""
		// are not numeric, so each of these falls back to the default.
		int perPage = StringUtils.isNumeric(count) && Integer.parseInt(count) > 0
				? Integer.parseInt(count) : RestrictionUtil.DEFAULT_PER_PAGE;
		conditions.add(new CountCondition<>(perPage));
		// A blank name skips the lookup, and other names are trimmed first. An unknown name
		// returns no user, so no user condition is added and all users' events are asked for.
		User user = StringUtils.isBlank(userName) ? null : Globals.SERVICE.getUserManager().getUserByName(userName.trim());
		if (user != null) {
			conditions.add(new UserCondition(user.getId()));
		}
		// AND makes both conditions hold at once: at most the given count, and only that user's
		// events when a user was found.
		return new DefaultRestriction<>(conditions, LogicType.AND);
	}

	/** Events of one user; sent to the server as {"code": "user_id", "operation": "=", "value": id}. */
	private record UserCondition(int userId) implements Condition<EmergencyEvent> {
		/**
		 * One EqualOperation is shared by every UserCondition.
		 */
		private static final Operation OPERATION = new EqualOperation();

		@Override
		public String getCode() {
			return "user_id";
		}

		@Override
		public Operation getOperation() {
			return OPERATION;
		}

		@Override
		public String getStringValue() {
			return String.valueOf(userId);
		}

		@Override
		public boolean isValid(EmergencyEvent item) {
			// The same test used locally: an event matches when its user id equals the stored id.
			return item.getUserId() == userId;
		}
	}
}
