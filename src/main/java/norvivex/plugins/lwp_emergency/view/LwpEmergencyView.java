/*
 * Vertical box that only sets a 6-pixel gap between the stacked panels.
 */
package norvivex.plugins.lwp_emergency.view;

import javafx.scene.layout.VBox;

/**
 * The emergency journal: the restriction panel (when shown) above the event list.
 */
public class LwpEmergencyView extends VBox {

	public LwpEmergencyView() {
		setSpacing(6);
	}
}
