/*
 * Builds the emergency journal view and keeps its event list in step with callbacks from the LWP
 * event service. The constructor can add a restriction panel above the list view, then applies the
 * styles. Each callback then passes its change to LwpEventListViewController. Single received or
 * updated events must first pass the LWP plugin's restriction, while filtered batches are not
 * checked. Every list change is queued with Platform.runLater, so callbacks may come from any
 * thread while the list controller is only touched on the JavaFX application thread.
 */
package norvivex.plugins.lwp_emergency.view;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;

import norvivex.Globals;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.lwp.LwpPlugin;
import norvivex.plugins.lwp.event.EmergencyEvent;
import norvivex.plugins.lwp.event.LwpEventServiceListener;
import norvivex.plugins.lwp_emergency.view.list.LwpEventListViewController;
import norvivex.plugins.lwp_emergency.view.restriction.RestrictionViewController;

public class LwpEmergencyViewController implements LwpEventServiceListener {

	private final LwpEmergencyView lwpEmergencyView;
	private final LwpEventListViewController lwpEventListViewController = new LwpEventListViewController();

	public LwpEmergencyViewController() {
		lwpEmergencyView = new LwpEmergencyView();

		// The restriction panel is added only when isTRPro() is false, and it is added before the
		// list, so it becomes the first child of the view.
		if (!ApplicationTypeUtil.isTRPro()) {
			RestrictionViewController restrictionViewController = new RestrictionViewController();
			lwpEmergencyView.getChildren().add(restrictionViewController.getView());
		}

		lwpEmergencyView.getChildren().add(lwpEventListViewController.getView());
		lwpEmergencyView.getStyleClass().addAll("lwpBox");
		lwpEmergencyView.getStylesheets().addAll("/css/plugins/lwp/lwp.css", "/css/plugins/lwpemergencyjournal/lwpemergencyjournal.css");
	}

	@Override
	public void onLwpEventReceived(EmergencyEvent emergencyEvent) {
		// The restriction is fetched again on every event rather than stored, so whatever
		// restriction the plugin holds at that moment decides.
		final LwpPlugin lwpPlugin = Globals.SERVICE.getPluginManager().getPlugin(LwpPlugin.class);
		Restriction<EmergencyEvent> restriction = lwpPlugin.getLwpEventRestriction();

		// An event that fails the restriction is dropped here and never reaches the list.
		if (restriction.isValid(emergencyEvent)) {
			Platform.runLater(() -> lwpEventListViewController.addItem(emergencyEvent));
		}
	}

	@Override
	public void onLwpEventUpdated(EmergencyEvent emergencyEvent) {
		final LwpPlugin lwpPlugin = Globals.SERVICE.getPluginManager().getPlugin(LwpPlugin.class);
		Restriction<EmergencyEvent> restriction = lwpPlugin.getLwpEventRestriction();

		if (restriction.isValid(emergencyEvent)) {
			// updateItem ignores events that are not already listed, so an update that passes the
			// restriction still cannot insert a new entry.
			Platform.runLater(() -> lwpEventListViewController.updateItem(emergencyEvent));
		}
	}

	@Override
	public void onFilteredLwpEventsReceived(List<EmergencyEvent> emergencyEvents) {
		// A filtered batch replaces the whole list and skips the restriction check that single
		// events go through.
		setItems(emergencyEvents);
	}

	@Override
	public void onFilteredLwpEventsRemoved(List<EmergencyEvent> emergencyEvents) {
		Platform.runLater(() -> lwpEventListViewController.removeItems(emergencyEvents));
	}

	public Node getView() {
		return lwpEmergencyView;
	}

	/**
	 * The replacement runs later on the JavaFX thread, so the list is still unchanged when this
	 * method returns.
	 */
	public void setItems(List<EmergencyEvent> events) {
		Platform.runLater(() -> lwpEventListViewController.setItems(events));
	}
}
