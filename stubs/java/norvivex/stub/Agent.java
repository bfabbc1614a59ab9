// Stand-in for the dispatcher server (stubs/): not part of the console. A far party the stand-in
// plays itself behind a user of its data file (a gateway, a bridge, a device).
package norvivex.stub;

import de.vontis.vontis.NorvivexProto;

/**
 * What the stand-in tells the parties it plays. Each is registered once in the StubServer
 * constructor and answers through the server's own methods (user configs, moves, notifications).
 */
interface Agent {

    /** A notification a console sent to one of the users this agent plays. */
    default void onNotification(StubData.User to, StubData.User from, NorvivexProto.Notification notification) {
    }

    /** A channel was created (a console's call channel) or its configs changed. */
    default void onChannelChanged(StubData.Channel channel, boolean created) {
    }

    /** A channel was removed. */
    default void onChannelRemoved(StubData.Channel channel) {
    }

    /** A console changed a user (a move to another channel and/or configs). */
    default void onUserChanged(StubData.User user) {
    }
}
