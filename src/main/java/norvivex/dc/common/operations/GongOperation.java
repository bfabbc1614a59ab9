/*
 * Runnable that logs the trigger and asks the service-wide notification manager to send a
 * warning-priority notification.
 */
package norvivex.dc.common.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.notifications.NotificationManager;
import norvivex.notifications.NotificationPriority;

public class GongOperation implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(GongOperation.class);

	@Override
	public void run() {
		logger.info("Gong triggered via USB device");
		try {
			NotificationManager nm = Globals.SERVICE.getNotificationManager();
			// When no manager is available, the notification is skipped without any message.
			if (nm != null) {
				nm.sendNotification(
						NotificationPriority.WARNING,
						1,
						"Gong alert from TIPRO device");
			}
		} catch (Exception e) {
			// Exceptions from the lookup or the send are logged with their message only and not
			// rethrown, so run never throws to its caller.
			logger.warn("Failed to play gong alert: {}", e.getMessage());
		}
	}
}
