package norvivex.dc.ptt;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import norvivex.Globals;
import norvivex.plugins.emergency.EmergencyPlugin;

/**
 * Confirmation popup with two buttons: "Start" makes a new emergency,
 * "Reset" releases the ongoing one. Only the button matching
 * {@link EmergencyPlugin#currentToggleAction()} is enabled when the popup
 * is shown.
 *
 * <p>Built programmatically; styling lives in
 * {@code /css/components/emergency_confirm.css}, applied to the popup's
 * own content root.
 */
public class EmergencyConfirmPopup extends Popup
{
	private static final String CSS_PATH = "/css/components/emergency_confirm.css";

	private final Button startButton;
	private final Button resetButton;
	private final VBox content;

	public EmergencyConfirmPopup()
	{
		// The plugin is looked up once here, and both button handlers keep using this same
		// instance for the popup's lifetime.
		EmergencyPlugin emergencyPlugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyPlugin.class);

		Label title = new Label(Globals.mBundle.getString("emergency_alert_label"));
		title.getStyleClass().add("emergency-confirm-title");

		startButton = new Button(Globals.mBundle.getString("emergency_start"));
		startButton.getStyleClass().add("emergency-confirm-start");
		startButton.setMaxWidth(Double.MAX_VALUE);

		resetButton = new Button(Globals.mBundle.getString("emergency_reset"));
		resetButton.getStyleClass().add("emergency-confirm-reset");
		resetButton.setMaxWidth(Double.MAX_VALUE);

		content = new VBox(title, startButton, resetButton);
		content.getStyleClass().add("emergency-confirm-popup");
		// Popup content does not pick up the owner scene's stylesheets, so
		// the popup's own stylesheet is applied to its root node explicitly.
		content.getStylesheets().add(CSS_PATH);

		getContent().add(content);

		setAutoHide(true);

		startButton.setOnAction(e ->
		{
			hide();
			// Disable right away so a second click can't start another one;
			// prepare() sets the state again on the next show.
			startButton.setDisable(true);
			emergencyPlugin.makeEmergency();
		});

		resetButton.setOnAction(e ->
		{
			hide();
			resetButton.setDisable(true);
			emergencyPlugin.releaseOngoingEmergency();
		});
	}

	/**
	 * Shows the popup anchored below {@code anchor}.
	 */
	public void showBelow(Node anchor)
	{
		// The button state is refreshed before the bounds check, so it is updated even when the
		// anchor is not in a window and nothing is shown.
		prepare();

		Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
		if (b == null)
		{
			// Anchor is not shown in a window.
			return;
		}

		// The 4 px gap keeps the popup from touching the anchor's bottom edge.
		show(anchor, b.getMinX(), b.getMaxY() + 4);
	}

	/**
	 * Shows the popup anchored above {@code anchor}: the popup's height is
	 * measured so its bottom edge sits a few pixels above the anchor's top
	 * edge.
	 */
	public void showAbove(Node anchor)
	{
		prepare();

		Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
		if (b == null)
		{
			return;
		}

		// CSS and layout are applied first so that prefHeight reflects the stylesheet sizes, even
		// before the popup has ever been shown. For example, with a 120 px popup and the anchor's
		// top at y=500, the popup opens at y=376.
		content.applyCss();
		content.layout();
		double popupHeight = content.prefHeight(-1);

		show(anchor, b.getMinX(), b.getMinY() - popupHeight - 4);
	}

	/**
	 * Enables only the button matching the current toggle action.
	 */
	private void prepare()
	{
		// Any action other than START_NEW or RELEASE leaves both buttons disabled.
		EmergencyPlugin.EmergencyToggleAction action =
				EmergencyPlugin.currentToggleAction();

		startButton.setDisable(action != EmergencyPlugin.EmergencyToggleAction.START_NEW);
		resetButton.setDisable(action != EmergencyPlugin.EmergencyToggleAction.RELEASE);
	}
}
