/*
 * Fetches device details from the server with a request and response pair of notifications.
 * setUser registers the listener and then sends a request with an empty payload. When a
 * notification of the response type arrives, its key-value config fills the shared DeviceInfo, the
 * controller is told to update, and the listener unregisters itself. Set the controller before the
 * response can arrive, because the listener calls it without a null check.
 */
package norvivex.plugins.device_info.mvc;

import java.util.HashMap;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.device_info.data.DeviceInfo;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.server_notifications.ServerNotificationManager;

public class DeviceInfoModel {

    private static final ServerNotificationManager SERVER_NOTIFICATION_MANAGER = Globals.SERVICE.getServerNotificationManager();
    private static final String REQUEST_TYPE = "DeviceDetailsRequest";
    private static final String RESPONSE_TYPE = "DeviceDetailsResponse";

    private DeviceInfoController controller;
    private final DeviceNotificationListener listener = new DeviceNotificationListener();
    private final DeviceInfo deviceInfo = new DeviceInfo();

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setUser(User user) {
        // listen first, so an answer that comes at once is not missed; then send notification
        SERVER_NOTIFICATION_MANAGER.registerServerNotificationListener(listener);
        SERVER_NOTIFICATION_MANAGER.sendNotification(user, REQUEST_TYPE, new byte[0]);
    }

    public void setController(DeviceInfoController controller) {
        this.controller = controller;
    }

    private class DeviceNotificationListener implements ServerNotificationListener {

        @Override
        public void onServerNotificationReceived(String type, HashMap<String, String> config, int userId) {
            // Notifications of any other type are ignored, and the listener stays registered until
            // a matching response comes.
            if (!type.equals(RESPONSE_TYPE))
                return;

            deviceInfo.initialize(config);
            controller.onUpdate();
            SERVER_NOTIFICATION_MANAGER.unregisterServerNotificationListener(listener);
        }

        @Override
        public void onServerNotificationReceived(String type, byte[] buffer, int userId) {
        }
    }
}
