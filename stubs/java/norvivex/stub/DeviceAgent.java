// Stand-in for the dispatcher server (stubs/): not part of the console. The field devices behind
// the data file's users with "device" details: each answers a console's DeviceDetailsRequest.
package norvivex.stub;

import java.util.Arrays;

import de.vontis.vontis.NorvivexProto;

/**
 * A device answers a DeviceDetailsRequest notification with a DeviceDetailsResponse notification to
 * the asking user, its details as configs. Console command {@code device <user> <detail> <text...>}:
 * the device now reports that text for the detail (e.g. {@code device field-radio-1 battery 20 %}).
 */
final class DeviceAgent implements Agent {
    static final String REQUEST = "DeviceDetailsRequest";
    static final String RESPONSE = "DeviceDetailsResponse";

    private final StubServer server;

    DeviceAgent(StubServer server) {
        this.server = server;
        server.registerCommand("device", this::report);
    }

    @Override
    public void onNotification(StubData.User to, StubData.User from, NorvivexProto.Notification notification) {
        if (to.device == null || !REQUEST.equals(notification.getType())) {
            return;
        }
        NorvivexProto.Notification.Builder response = NorvivexProto.Notification.newBuilder()
                .addUserId(from.id)
                .setType(RESPONSE);
        to.device.forEach((key, value) ->
                response.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value)));
        server.sendNotification(to, response.build());
    }

    private String report(String[] words) {
        if (words.length < 4) {
            return "usage: device <user> <detail> <text...>";
        }
        synchronized (server) {
            StubData.User user = server.data.userByName(words[1]);
            if (user == null || user.device == null) {
                return "no device user " + words[1];
            }
            user.device.put(words[2], String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
            return words[1] + " " + user.device;
        }
    }
}
