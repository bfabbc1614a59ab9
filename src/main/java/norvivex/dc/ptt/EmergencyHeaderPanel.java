/*
 * Shows the top-panel SOS button when both the settings and the user allow it. updateFromUser
 * reads the settings and the user state on the calling thread, then applies the visibility and the
 * active mark on the FX thread. A click creates one confirm popup on first use and reuses it below
 * the button.
 */
package norvivex.dc.ptt;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.service.EmergencySettings;

/**
 * The emergency button in the main window's top panel, used instead of the PTT bar's button when
 * the emergency settings place it there (button position "3").
 */
public class EmergencyHeaderPanel extends HBox {

	private static final PseudoClass PSEUDO_ACTIVE = PseudoClass.getPseudoClass("active");

	private final Button button = new Button();
	private EmergencyConfirmPopup popup;

	public EmergencyHeaderPanel() {
		getStyleClass().add("emergency-header-panel");
		// The binding means the panel takes no room in the header layout while it is hidden.
		managedProperty().bind(visibleProperty());
		button.setText(Globals.getLocalisedString("sos"));
		button.getStyleClass().add("emergency-header-button");
		button.setOnAction(e -> {
			if (popup == null) {
				popup = new EmergencyConfirmPopup();
			}
			popup.showBelow(button);
		});
		getChildren().add(button);
		// The panel stays hidden until an updateFromUser call decides otherwise.
		setVisible(false);
	}

	/**
	 * Shown when the button belongs in the top panel and the user may raise emergencies; marked
	 * active while the user's own emergency runs.
	 */
	public void updateFromUser(User user) {
		EmergencySettings emergencySettings = NorvivexDC.SETTINGS.getSettings(EmergencySettings.class);
		boolean topPanel = "3".equals(emergencySettings.getApplicationSetting(EmergencySettings.SettingsKeys.BUTTON_POSITION.getKey()));
		// A missing allow_em config counts as allowed. An emergency mode of "0" turns the button
		// off whatever the user config says, and a null user is never allowed.
		boolean allowed = user != null && user.getConfigOrDefault("allow_em", "1").equals("1")
				&& !"0".equals(emergencySettings.getApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey()));
		boolean active = EmergencyPlugin.isUserEmergency(user);
		// All values are computed before the lambda, so only the node changes run on the FX
		// thread.
		Runnable update = () -> {
			setVisible(topPanel && allowed);
			button.pseudoClassStateChanged(PSEUDO_ACTIVE, active);
		};
		if (Platform.isFxApplicationThread()) {
			update.run();
		} else {
			Platform.runLater(update);
		}
	}
}
