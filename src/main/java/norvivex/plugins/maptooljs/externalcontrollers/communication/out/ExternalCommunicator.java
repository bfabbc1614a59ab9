/*
 * Builds JSON envelopes for outbound websocket messages and sends them without blocking the
 * caller. A message is wrapped as {type, body}, optionally with message_id, and any text longer
 * than MESSAGE_MAX_SIZE characters is split into JSON fragments that share one message id. Each
 * final string goes to an OutboundSocketWriter held in a static map with one writer per session.
 * Writes to a socket are therefore serialized on that writer's thread, and several communicators
 * for the same session share it. shutdownWriter ends that writer, and a later send creates a new
 * one.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.out;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalCommunicator {

    public static final int MESSAGE_MAX_SIZE = 10_000;
    /**
     * When true, every outgoing string is logged at warn level before it is queued; being static
     * and volatile, changing it affects all sessions at once.
     */
    public static volatile boolean DEBUG_WIRE_LOG = true;

    private static final Logger logger = LoggerFactory.getLogger(ExternalCommunicator.class.getName());
    private static final Map<Session, OutboundSocketWriter> WRITERS = new ConcurrentHashMap<>();
    private Session session;

    public ExternalCommunicator(Session session) {
        setSession(session);
    }


    protected void send(int messageType, JSONObject bodyObject) {
        // This overload does not put the UUID in the root object; it is used only as the message
        // id of the fragments if the text is long.
        UUID uuid = UUID.randomUUID();
        send(buildRootMessage(messageType, bodyObject), uuid);
    }

    protected String buildRootMessage(int messageType, JSONObject bodyObject) {
        JSONObject root = createRootObject(messageType);
        root.put("body", bodyObject);
        return root.toString();
    }

    protected void send(int messageType, UUID uuid, JSONObject bodyObject) {
        JSONObject root = createRootObject(messageType);
        root.put("body", bodyObject);
        root.put("message_id", uuid.toString());

        send(root.toString(), uuid);
    }

    protected void setSession(final Session session) {
        this.session = session;
    }

    protected void send(final String message) {
        // A closed session drops the message silently, and this check runs before the null check,
        // so a null message on a closed session does not throw.
        if(!session.isOpen()){
            return;
        }

        if (message == null) {
            throw new NullPointerException();
        }
        if (DEBUG_WIRE_LOG) {
            logger.warn("2MT>{}", message);
        }
        // Hand off to a per-session writer thread and return immediately.
        writerFor(session).enqueue(message);
    }

    /**
     * One {@link OutboundSocketWriter} per session, so outbound writes are
     * serialized per socket.
     */
    static OutboundSocketWriter writerFor(Session session) {
        return WRITERS.computeIfAbsent(session,
                s -> new OutboundSocketWriter(new SessionTextSink(s)));
    }

    /** Stop and drop the writer for a single session. */
    public static void shutdownWriter(Session session) {
        if (session == null) {
            return;
        }
        OutboundSocketWriter writer = WRITERS.remove(session);
        if (writer != null) {
            writer.shutdown();
        }
    }

    protected <T> JSONObject buildBodyObject(final int typeId, final T body) {
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("type", typeId);
        bodyObject.put("body", body);
        return bodyObject;
    }

    private void sendFragmentatedMessage(final UUID messageId, final String message) {
        // Ceiling division: a 25,000-character message gives 2 full chunks plus 1 for the
        // 5,000-character remainder, so 3 fragments; exactly 20,000 gives 2, with no empty
        // trailing fragment.
        final int amountOfFragments = ((message.length() / MESSAGE_MAX_SIZE) +
                (message.length() % MESSAGE_MAX_SIZE != 0 ? 1 : 0));

        for(int i = 0; i < amountOfFragments; ++i){
            JSONObject fragment = new JSONObject();
            fragment.put("message_id", messageId.toString());
            fragment.put("is_fragment", true);

            int startIndex = i * MESSAGE_MAX_SIZE;
            int endIndex = startIndex + MESSAGE_MAX_SIZE;
            // The last chunk is cut at the message length, so in the 25,000 example fragment 2
            // covers characters 20,000 to 25,000.
            fragment.put("body", message.substring(startIndex, endIndex > message.length()
                    ? message.length() : endIndex));

            fragment.put("fragment_number", i);
            fragment.put("is_last_fragment", i == amountOfFragments - 1);

            // Fragments go straight to send(String), so they are not checked against the size
            // limit again, even though the added JSON fields make each one longer than 10,000
            // characters.
            send(fragment.toString());
        }
    }

    public void send(String message, UUID uuid) {
        // The limit is strict: a message of exactly 10,000 characters is sent whole. Length counts
        // UTF-16 chars, not bytes.
        if (message.length() > MESSAGE_MAX_SIZE) {
            sendFragmentatedMessage(uuid, message);
        } else {
            send(message);
        }
    }

    private JSONObject createRootObject(final int messageType) {
        JSONObject root = new JSONObject();
        root.put("type", messageType);
        return root;
    }
}
