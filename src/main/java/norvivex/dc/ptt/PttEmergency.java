/*
 * SOS button of the PTT bar that registers itself with the emergency plugin and mirrors its state.
 * The plugin calls onStateChange with whether the user's own emergency runs, and that call may
 * arrive on any thread. A click opens a popup, created on first use, only while the "enabled"
 * style class is present and the PTT component still has a main window.
 */
package norvivex.dc.ptt;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

import norvivex.Globals;
import norvivex.plugins.emergency.EmergencyPlugin;

/**
 * The emergency (SOS) button of the PTT bar. While it carries the "enabled" style class a click
 * opens the start/reset popup above it; the :active pseudo-class shows a running own emergency.
 */
public class PttEmergency extends StackPane implements EmergencyPlugin.OnEmergencyButtonPressedListener {

	private static final PseudoClass PSEUDO_ACTIVE = PseudoClass.getPseudoClass("active");

	private final PttComponent pttComponent;
	private final Button button = new Button();
	private EmergencyConfirmPopup popup;

	public PttEmergency(PttComponent pttComponent) {
		this.pttComponent = pttComponent;
		// The button starts with "disabled", and openPopup ignores clicks until the class list
		// holds "enabled".
		getStyleClass().addAll("ptt-emergency", "disabled");
		managedProperty().bind(visibleProperty());

		button.setText(Globals.getLocalisedString("sos"));
		button.getStyleClass().add("ptt-emergency-button");
		button.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		button.setOnAction(e -> openPopup());
		getChildren().add(button);

		EmergencyPlugin emergencyPlugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyPlugin.class);
		if (emergencyPlugin != null) {
			emergencyPlugin.addButtonListener(this);
			// The state is applied at construction rather than waiting for the next plugin
			// callback. Without the plugin, the button never gets the active mark.
			onStateChange(EmergencyPlugin.isCurrentUserEmergency());
		}
	}

	private void openPopup() {
		// The bar marks the button "enabled" only while the user may raise emergencies; after
		// onStop the bar has no main window any more.
		if (!getStyleClass().contains("enabled") || pttComponent.getMainWindowController() == null) {
			return;
		}
		if (popup == null) {
			popup = new EmergencyConfirmPopup();
		}
		// The popup is created once and reused, so repeated clicks show the same instance above
		// the button.
		popup.showAbove(this);
	}

	@Override
	public void onStateChange(boolean pressed) {
		if (Platform.isFxApplicationThread()) {
			pseudoClassStateChanged(PSEUDO_ACTIVE, pressed);
		} else {
			Platform.runLater(() -> pseudoClassStateChanged(PSEUDO_ACTIVE, pressed));
		}
	}
}
