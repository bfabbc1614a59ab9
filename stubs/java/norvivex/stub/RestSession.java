// Stand-in for the dispatcher server (stubs/): not part of the console. One HTTPS connection: the
// console's REST requests and its event stream.
package norvivex.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers HTTP/1.1 requests on one connection (kept alive) until it closes:
 * <ul>
 * <li>POST /api/auth/token {user_id, password, server_id}: success, token, expires_at (ms) or message;</li>
 * <li>DELETE /api/auth/token: removes the Bearer token;</li>
 * <li>GET /api/settings/general/{name}: success, value or message;</li>
 * <li>GET /actions/ping: 200 while the Bearer token is valid;</li>
 * <li>POST /actions/disconnect: ends the event streams of the Bearer token;</li>
 * <li>GET /actions/events/subscribe/sse: the event stream, a "ping" event every ping_period ms and the events
 * the stand-in pushes ({@link StubServer#pushEvent});</li>
 * <li>POST /api/event_journal/v1/events: a journal record, kept (201); GET ?user_id=N: the user's records
 * ({@link UserJournals});</li>
 * <li>/api/phonebook/v1/...: the address books ({@link PhoneBook});</li>
 * <li>/api/calls/request_queue...: the call-request queue ({@link CallQueue});</li>
 * <li>/api/journal/v1/entries...: the event journal's entries ({@link JournalEntries});</li>
 * <li>/api/emc/...: the issue tracker's Redmine ({@link Redmine});</li>
 * <li>/actions/emergency/..., /actions/lwp/users...: emergencies and LWP users ({@link Emergencies}).</li>
 * </ul>
 * Requests other than the token request need a valid Bearer token (else 401).
 */
final class RestSession {
    private static final Logger logger = LoggerFactory.getLogger(RestSession.class.getName());
    private static final Gson gson = new Gson();

    private static final String TOKEN_PATH = "/api/auth/token";
    private static final String SETTING_PATH = "/api/settings/general/";
    private static final String PING_PATH = "/actions/ping";
    private static final String DISCONNECT_PATH = "/actions/disconnect";
    private static final String EVENTS_PATH = "/actions/events/subscribe/sse";
    private static final String JOURNAL_PATH = "/api/event_journal/v1/events";

    private final StubServer server;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /** "METHOD path" of the request being answered, for the log. */
    private String current;
    /** The query of the request being answered (after '?'), or "". */
    private String query = "";

    private record HttpRequest(String method, String path, Map<String, String> headers, String body, byte[] raw) {
        String bearer() {
            String authorization = headers.get("authorization");
            return authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null;
        }
    }

    /** Body of the token request, as AuthRequest writes it. */
    private static final class AuthBody {
        int user_id;
        String password;
    }

    RestSession(StubServer server, Socket socket, InputStream in) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
    }

    void run() throws IOException {
        HttpRequest request;
        while ((request = readRequest()) != null) {
            if ("GET".equals(request.method()) && EVENTS_PATH.equals(request.path())) {
                stream(request.bearer());
                return;
            }
            answer(request);
            if ("close".equalsIgnoreCase(request.headers().get("connection"))) {
                return;
            }
        }
    }

    private void answer(HttpRequest request) throws IOException {
        String method = request.method();
        String path = request.path();
        String token = request.bearer();
        if ("POST".equals(method) && TOKEN_PATH.equals(path)) {
            authorize(request.body());
            return;
        }
        if (!server.isValidToken(token)) {
            respond(401, failure("Not authorised"));
            return;
        }
        if ("DELETE".equals(method) && TOKEN_PATH.equals(path)) {
            server.removeToken(token);
            respond(200, Map.of("success", true));
        } else if ("GET".equals(method) && path.startsWith(SETTING_PATH)) {
            String name = URLDecoder.decode(path.substring(SETTING_PATH.length()), StandardCharsets.UTF_8);
            String value = server.setting(name);
            if (value != null) {
                respond(200, Map.of("success", true, "value", value));
            } else {
                respond(404, failure("No setting " + name));
            }
        } else if ("GET".equals(method) && PING_PATH.equals(path)) {
            respond(200, Map.of("success", true));
        } else if ("POST".equals(method) && DISCONNECT_PATH.equals(path)) {
            server.endStreams(token);
            respond(200, Map.of("success", true));
        } else if (path.startsWith(PhoneBook.PATH)) {
            PhoneBook.Answer phoneBook = server.phoneBook.answer(method, path, query, request.body());
            respond(phoneBook.status(), phoneBook.json());
        } else if (path.startsWith(Connector.PATH)) {
            Connector.Answer connector = server.connector.answer(method, path, request.body());
            respond(connector.status(), connector.json());
        } else if (path.startsWith(CallQueue.PATH)) {
            PhoneBook.Answer queue = server.callQueue.answer(method, path, query, request.body(), server.userIdOf(token));
            respond(queue.status(), queue.json());
        } else if (path.startsWith(JournalEntries.PATH)) {
            PhoneBook.Answer entries = server.journalEntries.answer(method, path, query, server.userIdOf(token));
            respond(entries.status(), entries.json());
        } else if (path.startsWith(FileStore.PATH)) {
            byte[] file = "GET".equals(method) ? server.files.get(path) : null;
            if (file != null) {
                respond(200, "application/octet-stream", file);
            } else if ("POST".equals(method) && FileStore.PATH.equals(path)) {
                respond(201, Map.of("id", server.files.put(request.raw())));
            } else if ("DELETE".equals(method) && server.files.remove(path)) {
                respond(200, Map.of("success", true));
            } else {
                respond(404, failure("No file " + path));
            }
        } else if (path.startsWith(StatusMessages.PATH)) {
            PhoneBook.Answer status = server.statusMessages.answer(method, path);
            respond(status.status(), status.json());
        } else if (server.mapZones.handles(path)) {
            PhoneBook.Answer zones = server.mapZones.answer(method, path, request.body());
            respond(zones.status(), zones.json());
        } else if (Emergencies.handles(path)) {
            Emergencies.Answer emergency = server.emergencies.answer(method, path, query, request.body());
            respond(emergency.status(), emergency.json());
        } else if (path.startsWith(Redmine.PATH)) {
            Redmine.Answer redmine = server.redmine.answer(method, path, query, request.raw(), server.userIdOf(token),
                    request.headers().get("host"));
            respond(redmine.status(), redmine.contentType(), redmine.body());
        } else if ("POST".equals(method) && JOURNAL_PATH.equals(path)) {
            server.journal.add(request.body());
            server.userJournals.record(request.body());
            respond(201, Map.of("success", true));
        } else if ("GET".equals(method) && JOURNAL_PATH.equals(path)) {
            respond(200, Map.of("events", server.userJournals.of(Integer.parseInt(query.replaceAll(".*user_id=(\\d+).*", "$1")))));
        } else {
            respond(404, failure("No " + method + " " + path));
        }
    }

    private void authorize(String body) throws IOException {
        AuthBody auth;
        try {
            auth = gson.fromJson(body, AuthBody.class);
        } catch (JsonSyntaxException broken) {
            respond(400, failure("Body is not JSON"));
            return;
        }
        String token = auth != null ? server.issueToken(auth.user_id, auth.password) : null;
        if (token == null) {
            respond(401, failure("Wrong user or password"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("token", token);
        answer.put("expires_at", StubServer.TOKEN_LIFETIME_MS);
        respond(200, answer);
    }

    /** Sends ping events until the stream's token is removed, the console leaves or the server stops. */
    private void stream(String token) throws IOException {
        if (!server.isValidToken(token)) {
            respond(401, failure("Not authorised"));
            return;
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        logger.info("{} -> event stream", current);
        server.streamOpened(socket, token, out);
        try {
            long period = server.pingPeriodMs();
            while (!server.isStopped()) {
                StubServer.writeEvent(out, "ping", String.valueOf(System.currentTimeMillis()));
                Thread.sleep(period);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            server.streamClosed(socket);
        }
    }

    private static Map<String, Object> failure(String message) {
        return Map.of("success", false, "message", message);
    }

    private void respond(int status, Map<String, ?> json) throws IOException {
        respond(status, "application/json;charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private void respond(int status, String contentType, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
        logger.info("{} -> {}", current, status);
        if (status == 401) {
            server.refused.add(current);
        }
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 201 -> "Created";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            // Any status without its own case, whatever status an Answer carries, goes out with
            // the phrase Not Found, where HTTP/1.1 gives each status its own phrase; HTTP clients
            // go by the number, not the phrase.
            default -> "Not Found";
        };
    }

    /** The next request, or null at the end of the connection. */
    private HttpRequest readRequest() throws IOException {
        String requestLine = readLine();
        if (requestLine == null || requestLine.isEmpty()) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        int query = target.indexOf('?');
        String path = query >= 0 ? target.substring(0, query) : target;
        this.query = query >= 0 ? target.substring(query + 1) : "";
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        // Only a Content-Length body is read. HTTP/1.1 servers also accept bodies sent with
        // chunked Transfer-Encoding, but here such a body stays in the stream and is read as the
        // next request line.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] raw = in.readNBytes(length);
        current = parts[0] + " " + path;
        server.received.add(current);
        return new HttpRequest(parts[0], path, headers, new String(raw, StandardCharsets.UTF_8), raw);
    }

    /** One CRLF-terminated line without its end, or null at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int end = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        return null;
    }
}
