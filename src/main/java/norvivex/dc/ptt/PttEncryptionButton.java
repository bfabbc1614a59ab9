/*
 * Small lock icon laid over the PTT button. Its visibility is recomputed only when update is
 * called, and updateFill lets the owner recolour it.
 */
package norvivex.dc.ptt;

import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;

/**
 * Lock icon on the PTT button, shown while the voice goes through the encrypted (TLS) link to the
 * server rather than over plain UDP.
 */
public class PttEncryptionButton extends StackPane {

	private static final String LOCK_PATH =
			"M6 10V7a6 6 0 0 1 12 0v3h1a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V11a1 1 0 0 1 1-1h1zm2 0h8V7a4 4 0 0 0-8 0v3z";

	private final SVGPath icon = new SVGPath();

	public PttEncryptionButton() {
		getStyleClass().add("ptt-encryption-button");
		icon.setContent(LOCK_PATH);
		getChildren().add(icon);
		// Clicks on the transparent parts of its bounds pass through to whatever lies beneath,
		// such as the PTT button.
		setPickOnBounds(false);
		// Keeps the pane at its preferred size instead of stretching to fill its parent.
		setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
		managedProperty().bind(visibleProperty());
		Tooltip.install(this, new Tooltip(Globals.getLocalisedString("ptt_voice_encrypted")));
		update();
	}

	public void updateFill(Paint paint) {
		icon.setFill(paint);
	}

	/**
	 * Shows the lock while connected with voice inside the link.
	 */
	public void update() {
		// The lock is hidden while disconnected or while UDP carries the voice.
		setVisible(Globals.SERVICE.isConnected() && !Globals.SERVICE.getConnectionManager().udpUsedProperty().get());
	}
}
