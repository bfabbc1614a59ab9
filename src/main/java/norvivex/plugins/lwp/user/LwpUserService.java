/*
 * Holds the LWP user list and its listeners, fed by the connection service. init registers for
 * connect events, and start and each connect call requestLwpUsers, whose 200 answer replaces the
 * list and sends every listener its own copy. Changes go through send, which reports success to
 * the caller and then reloads, and a 401 on any call is passed to the connection service. Both
 * lists are copy-on-write, so listeners and readers such as SensorCheckService can iterate while a
 * reload or a listener change happens.
 */
package norvivex.plugins.lwp.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.service.LifecycleService;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.service.request.Method;

/**
 * Keeps the server's list of LWP users. The list is loaded on start and on every connect, and
 * again after each successful change.
 *
 * <ul>
 *   <li>GET  /actions/lwp/users       answers {"users": [...]}</li>
 *   <li>PUT  /actions/lwp/users       takes {"users": [...]}</li>
 *   <li>POST /actions/lwp/users/init  creates the LWP records of all users on the server</li>
 * </ul>
 */
public class LwpUserService implements LifecycleService, ConnectionServiceListener {

    private static final Logger logger = LoggerFactory.getLogger(LwpUserService.class.getName());
    private static final Gson gson = new GsonBuilder().create();
    /**
     * One type token serves both for parsing the answer and for writing the PUT body.
     */
    private static final Type USER_LIST_TYPE = new TypeToken<List<ServerLwpUser>>() {
    }.getType();

    private final ConnectionService connectionService;
    private final List<ServerLwpUser> lwpUsers = new CopyOnWriteArrayList<>();
    private final List<LwpUserServiceListener> listeners = new CopyOnWriteArrayList<>();

    public LwpUserService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void init() {
        connectionService.addListener(this);
    }

    @Override
    public void start() {
        requestLwpUsers();
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
        // After reset, init must run again before connect events arrive.
        connectionService.removeListener(this);
        lwpUsers.clear();
        listeners.clear();
    }

    @Override
    public void onConnected() {
        requestLwpUsers();
    }

    /**
     * The live list; the users in it are replaced on each reload.
     */
    public List<ServerLwpUser> getAllLwpUsers() {
        return lwpUsers;
    }

    public void requestLwpUsers() {
        // The token is read for each request, so the token current at call time is the one sent.
        LwpUserRequest request = new LwpUserRequest(Method.GET, url("/actions/lwp/users"), connectionService.getToken(), null);
        request.setResultCallback((httpStatusCode, answer) -> {
            if (httpStatusCode == 200) {
                // A 200 whose body cannot be parsed yields an empty list, and so clears the held
                // users.
                List<ServerLwpUser> received = parseUsers(answer);
                lwpUsers.clear();
                lwpUsers.addAll(received);
                // Each listener gets its own copy, so one listener changing it affects neither the
                // others nor the held list.
                listeners.forEach(listener -> listener.onLwpUsersReceived(new ArrayList<>(received)));
            } else if (httpStatusCode == 401) {
                connectionService.onForbiddenErrorReceived();
            }
        });
        request.execute();
    }

    public void updateLwpUsers(List<ServerLwpUser> users, Consumer<Boolean> resultCallback) {
        JsonObject body = new JsonObject();
        // Writes {"users": [...]}, with each user serialised by Gson field by field.
        body.add("users", gson.toJsonTree(users, USER_LIST_TYPE));
        send(Method.PUT, "/actions/lwp/users", body.toString(), resultCallback);
    }

    public void initializeLwpUsersOnServer(Consumer<Boolean> resultCallback) {
        send(Method.POST, "/actions/lwp/users/init", null, resultCallback);
    }

    public void addListener(LwpUserServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LwpUserServiceListener listener) {
        listeners.remove(listener);
    }

    private void send(Method method, String path, String body, Consumer<Boolean> resultCallback) {
        LwpUserRequest request = new LwpUserRequest(method, url(path), connectionService.getToken(), body);
        request.setResultCallback((httpStatusCode, answer) -> {
            // A 401 is reported here, and the caller still gets false below.
            if (httpStatusCode == 401) {
                connectionService.onForbiddenErrorReceived();
            }
            boolean success = httpStatusCode == 200;
            // The caller hears the outcome before the reload starts; a failed change triggers no
            // reload.
            resultCallback.accept(success);
            if (success) {
                requestLwpUsers();
            }
        });
        request.execute();
    }

    private static String url(String path) {
        // Host, protocol and port are read at each call, so a changed server setting applies to
        // the next request.
        return String.format("%s:%d%s", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort(), path);
    }

    /**
     * Never returns null. A null answer, malformed JSON, a non-object body or a missing "users"
     * key all give an empty list, and so does "users": null, which Gson reads as null.
     */
    static List<ServerLwpUser> parseUsers(String answer) {
        try {
            JsonElement body = answer != null ? JsonParser.parseString(answer) : null;
            if (body != null && body.isJsonObject() && body.getAsJsonObject().has("users")) {
                List<ServerLwpUser> users = gson.fromJson(body.getAsJsonObject().get("users"), USER_LIST_TYPE);
                return users != null ? users : new ArrayList<>();
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
        return new ArrayList<>();
    }
}
