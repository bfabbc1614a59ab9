/*
 * Sits between the link reader and the service. onFrame wraps each non-voice frame in a message
 * posted to the host's queue; its process step updates the service's managers and its broadcast
 * step tells the observers, while voice is played directly on the reader thread. Service calls
 * such as stateChanged, sessionError and disconnecting go through the same queue, so observers see
 * events in the order they were posted. end runs once per host, clears the session only if this
 * host is still the service's current one, and then runs the afterDisconnect hook.
 */
package norvivex.service;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import com.google.protobuf.InvalidProtocolBufferException;

import de.vontis.vontis.NorvivexProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.audio.AudioListener;
import norvivex.dc.common.ConnectionUtil;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.inputdevices.devices.tipro.TiproAudioRouter;

/**
 * The protocol host of one session: turns the frames of the link into state changes of the service
 * and its managers, on the JavaFX thread and in arrival order, then hands each frame to the
 * plugins' protocol handlers and tells the observers. Disabled when the session ends, so late
 * frames are dropped.
 */
public class NorvivexProtocolHost extends AbstractHost implements NorvivexConnection.Listener, ProtocolContext {
    private static final Logger logger = LoggerFactory.getLogger(NorvivexProtocolHost.class.getName());

    private final NorvivexService service;
    /**
     * Guards end, so onClosed, loginFailed and disconnecting together end the session only once.
     */
    private final AtomicBoolean ended = new AtomicBoolean(false);
    /**
     * A one-shot hook; end reads and clears it in a task posted after the cleanup.
     */
    private volatile Runnable afterDisconnect;

    NorvivexProtocolHost(NorvivexService service) {
        this.service = service;
    }

    @Override
    public User getUser(int userId) {
        return service.getUserManager().getUser(userId);
    }

    /** Applies a floor change made locally (Ptt.setGranted) and tells the floor listeners. */
    public void pttUpdate() {
        // Posted rather than run here, so the floor change is applied in order with the frames
        // already queued.
        post(new ProtocolMessage() {
            @Override
            protected void process() {
                service.getPttManager().applyFloor();
            }

            @Override
            protected Iterable<NorvivexService.ServiceObserver> getObservers() {
                return service.getObservers();
            }
        });
    }

    // ------------------------------------------------------------------ link events

    @Override
    public void onFrame(MessageFraming.Frame frame) {
        // An unknown id is dropped here, and the link stays open because the whole frame was
        // already read.
        if (frame.type() == null) {
            logger.warn("Ignoring frame of unknown type {}", frame.typeId());
            return;
        }
        if (frame.type() == MessageType.VoicePacket) {
            // Voice bypasses the JavaFX thread.
            if (!isDisabled()) {
                // Voice is dropped once the host is disabled, so audio from an ended session is
                // not played.
                onVoice(frame.payload());
            }
            return;
        }
        post(new FrameMessage(frame));
    }

    @Override
    public void onClosed(Exception cause) {
        // Pinging stops whatever the cause, because the link is gone.
        service.stopPing();
        if (cause != null) {
            logger.warn("Link to the server closed: {}", cause.toString());
            // An error already recorded since the last connect is kept, so only the first cause
            // reaches getLastErrorReason.
            if (service.getLastErrorType() == 0) {
                service.setLastError(NorvivexService.ERROR_MESSAGE,
                        cause.getMessage() != null ? cause.getMessage() : cause.toString());
            }
        }
        // A null cause, meaning a close asked for by this side, still ends the session; only the
        // error reporting is skipped.
        end();
    }

    // ------------------------------------------------------------------ service events

    void stateChanged(int state) {
        post(new Announcement(observer -> {
            if (observer instanceof NorvivexService.ConnectionObserver connectionObserver) {
                connectionObserver.onConnectionStateChanged(state);
            }
        }));
    }

    void sessionError(int code, String reason) {
        // The error is stored at once, before the announcement runs, so getLastErrorType returns
        // it to callers on other threads right away.
        service.setLastError(code, reason);
        post(new Announcement(observer -> {
            if (observer instanceof NorvivexService.ConnectionObserver connectionObserver) {
                connectionObserver.onError(code, reason);
            }
        }));
    }

    /** The link could not be opened: report the error and end the session. */
    void loginFailed(int code, String reason) {
        sessionError(code, reason);
        // No reader exists when the link failed to open, so end must be called here; otherwise the
        // state would stay at 1.
        end();
    }

    /** Lets the plugins wind down while messages can still be sent, then closes the link. */
    void disconnecting() {
        stateChanged(NorvivexService.STATE_DISCONNECTING);
        // Posted after the state 4 announcement, so plugins wind down once observers know about
        // the disconnect and while the link can still send.
        post(() -> {
            service.getPluginManager().onBeforeDisconnected();
            // With a live link, close makes the reader report onClosed, which calls end. Otherwise
            // there may be no reader to do that, so end is called here, and the ended flag absorbs
            // any late onClosed.
            if (service.getConnection().isConnectionAlive()) {
                service.getConnection().close();
            } else {
                service.getConnection().close();
                end();
            }
        });
    }

    /** Runs once the session has fully ended (state 0). */
    void afterDisconnect(Runnable runnable) {
        afterDisconnect = runnable;
    }

    private void end() {
        // compareAndSet lets only the first caller through; later calls from any thread return at
        // once.
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        post(new ProtocolMessage() {
            /** False when a newer session replaced this one; then only this host is disabled. */
            private boolean current = true;

            @Override
            protected void process() {
                disable();
                // Checked after disable. A host replaced by a newer connect only stops handling
                // frames; it must not clear the users, floor or configs of the new session.
                current = service.getHost() == NorvivexProtocolHost.this;
                if (!current) {
                    return;
                }
                // Plugins are told first, then the floor is reset (which stops any transmission)
                // and the users and configs are cleared. State 0 is set last, so connectToServer
                // stays refused until the cleanup is done.
                service.getPluginManager().onDisconnected();
                service.getPttManager().reset();
                service.getUserManager().clear();
                service.getServerManager().clear();
                service.setServiceState(NorvivexService.STATE_DISCONNECTED);
            }

            @Override
            protected Iterable<NorvivexService.ServiceObserver> getObservers() {
                return service.getObservers();
            }

            @Override
            protected void broadcast(NorvivexService.ServiceObserver observer) {
                // A replaced host tells the observers nothing, so they do not see a disconnect of
                // the session that replaced it.
                if (!current) {
                    return;
                }
                if (observer instanceof NorvivexService.UserObserver userObserver) {
                    userObserver.removeAllUsers();
                }
                if (observer instanceof NorvivexService.ConnectionObserver connectionObserver) {
                    connectionObserver.onConnectionStateChanged(NorvivexService.STATE_DISCONNECTED);
                }
            }
        });
        // Posted after the cleanup message, so the hook, such as the reconnect from
        // reConnectIfServerChanged, runs once the state is already 0.
        post(() -> {
            Runnable next = afterDisconnect;
            afterDisconnect = null;
            if (next != null) {
                next.run();
            }
        });
    }

    // ------------------------------------------------------------------ messages

    /** Only tells the observers. */
    private class Announcement extends ProtocolMessage {
        private final Consumer<NorvivexService.ServiceObserver> call;

        Announcement(Consumer<NorvivexService.ServiceObserver> call) {
            this.call = call;
        }

        @Override
        protected void process() {
        }

        @Override
        protected Iterable<NorvivexService.ServiceObserver> getObservers() {
            return service.getObservers();
        }

        @Override
        protected void broadcast(NorvivexService.ServiceObserver observer) {
            call.accept(observer);
        }
    }

    /** One received frame. */
    private class FrameMessage extends ProtocolMessage {
        private final MessageFraming.Frame frame;
        /**
         * Filled by process and read by broadcast, so the observer calls reflect the state after
         * the service has applied the frame.
         */
        private Consumer<NorvivexService.ServiceObserver> announce;

        FrameMessage(MessageFraming.Frame frame) {
            this.frame = frame;
        }

        @Override
        protected void process() {
            try {
                announce = handle(frame.type(), frame.payload());
            } catch (InvalidProtocolBufferException broken) {
                logger.error("Broken {} message: {}", frame.type(), broken.getMessage());
                // A payload the service cannot parse is not passed to the plugin handlers either,
                // and observers get nothing because announce stays null.
                return;
            }
            // Handlers see the raw payload after the service has applied its own part, so they can
            // read the updated managers.
            for (ProtocolHandler handler : service.getProtocolHandlers()) {
                try {
                    handler.handleMessage(frame.type(), frame.payload(), NorvivexProtocolHost.this);
                } catch (RuntimeException failure) {
                    logger.error("Handler {} failed on {}", handler.getClass().getName(), frame.type(), failure);
                }
            }
            // Runs after the handlers, so a channel that one of them registered can now be
            // attached to the users waiting for it.
            if (frame.type() == MessageType.ChannelState) {
                try {
                    service.getUserManager().channelAppeared(NorvivexProto.ChannelState.parseFrom(frame.payload()).getChannelId());
                } catch (InvalidProtocolBufferException ignored) {
                    // already reported above
                }
            }
        }

        @Override
        protected Iterable<NorvivexService.ServiceObserver> getObservers() {
            return service.getObservers();
        }

        @Override
        protected void broadcast(NorvivexService.ServiceObserver observer) {
            if (announce != null) {
                announce.accept(observer);
            }
        }
    }

    /** The service's own part of a frame; returns what to tell the observers, or null. */
    private Consumer<NorvivexService.ServiceObserver> handle(MessageType type, byte[] payload)
            throws InvalidProtocolBufferException {
        switch (type) {
            case Reject: {
                NorvivexProto.Reject reject = NorvivexProto.Reject.parseFrom(payload);
                // This numeric reject code is what the observers and getLastErrorType carry.
                int code = reject.getTypeValue();
                String reason = reject.getReason();
                logger.warn("Login rejected: {} {}", reject.getType(), reason);
                service.setLastError(code, reason);
                // Closing here is a close asked for by this side: the reader reports it with a
                // null cause, so the reject reason set above is not overwritten.
                service.getConnection().close();
                return observer -> {
                    if (observer instanceof NorvivexService.ConnectionObserver connectionObserver) {
                        connectionObserver.onError(code, reason);
                    }
                };
            }
            case ServerSync: {
                NorvivexProto.ServerSync sync = NorvivexProto.ServerSync.parseFrom(payload);
                User current = service.getUserManager().setCurrent(sync.getUserId(), sync.getSession());
                // Derived from the same host and port the link was opened with, joined as a
                // "host:port" string.
                ConnectionUtil.HOST_HASH = (service.getServerHost() + ":" + service.getServerPort()).hashCode();
                // State 3 is set before the plugins' onConnected, so they already see isConnected
                // as true.
                service.setServiceState(NorvivexService.STATE_CONNECTED);
                service.getAudioEngine().setSessionId(sync.getSession());
                service.startPing();
                logger.warn("Logged in as {} (session {})", current, sync.getSession());
                service.getPluginManager().onConnected();
                // getUsers returns a copy, so the broadcast works on the users known at this
                // point.
                Collection<User> users = service.getUserManager().getUsers();
                return observer -> {
                    if (observer instanceof NorvivexService.UserObserver userObserver) {
                        userObserver.onUsersIngested(users);
                    }
                    if (observer instanceof NorvivexService.ConnectionObserver connectionObserver) {
                        connectionObserver.onConnectionStateChanged(NorvivexService.STATE_CONNECTED);
                    }
                };
            }
            case UserState: {
                NorvivexProto.UserState state = NorvivexProto.UserState.parseFrom(payload);
                // A one-element array serves as an out-parameter, since apply returns the user
                // itself.
                boolean[] isNew = new boolean[1];
                User user = service.getUserManager().apply(state, isNew);
                // Checked after apply, so users sent during the login are still stored; only the
                // per-user observer calls are skipped.
                if (service.getServiceState() != NorvivexService.STATE_CONNECTED) {
                    // Users sent during the login reach the observers at once, with the sync.
                    return null;
                }
                if (!isNew[0]) {
                    // Only existing users notify their own listeners of the changed fields; new
                    // users are announced through onUserAdded alone.
                    user.notifyChanged();
                }
                return observer -> {
                    if (observer instanceof NorvivexService.UserObserver userObserver) {
                        if (isNew[0]) {
                            userObserver.onUserAdded(user);
                        } else {
                            userObserver.onUserUpdated(user);
                        }
                    }
                };
            }
            // These kinds give observers no call; for PttState the floor manager tells its own
            // listeners through applyFloor.
            case ServerConfig:
                service.getServerManager().apply(NorvivexProto.ServerConfig.parseFrom(payload));
                return null;
            case PttState:
                service.getPttManager().onPttState(NorvivexProto.PttState.parseFrom(payload));
                return null;
            case Notification:
                service.getServerNotificationManager().dispatch(NorvivexProto.Notification.parseFrom(payload));
                return null;
            // Other kinds, such as ChannelState, reach only the plugin handlers.
            default:
                return null;
        }
    }

    /** Plays a voice frame from another user and tells the audio listeners. */
    private void onVoice(byte[] payload) {
        // Runs on the reader thread, not the JavaFX thread; a parse failure drops only this
        // packet.
        NorvivexProto.VoicePacket packet;
        try {
            packet = NorvivexProto.VoicePacket.parseFrom(payload);
        } catch (InvalidProtocolBufferException broken) {
            logger.error("Broken voice packet: {}", broken.getMessage());
            return;
        }
        // The sender is looked up by link session among online users; a sender not known yet gives
        // null and therefore a null channel.
        User from = service.getUserManager().getUserBySession(packet.getSession());
        Channel channel = from != null ? from.getChannel() : null;
        byte[] frame = packet.getFrame().toByteArray();
        // A muted channel plays nothing, yet the listeners below are still told about the frame.
        if (channel != null && channel.isMuted()) {
            // A parked call is not heard until it is unparked.
        } else if (channel != null) {
            // The router's device wins over the channel's own device; the volume also goes through
            // the router, starting from the channel's level.
            String device = TiproAudioRouter.getDeviceForChannel(channel);
            service.getAudioEngine().addFrameToBuffer(packet.getSession(), frame, packet.getSequence(),
                    device != null ? device : channel.getAudioDeviceName(),
                    TiproAudioRouter.getVolumeForChannel(channel, channel.getVolumeLevel()), channel.getId());
        } else {
            // Without a known channel the frame is buffered with no device, volume or channel
            // routing.
            service.getAudioEngine().addFrameToBuffer(packet.getSession(), frame, packet.getSequence());
        }
        for (AudioListener listener : service.getAudioListeners()) {
            listener.onVoiceReceived(frame, from, channel);
        }
    }
}
