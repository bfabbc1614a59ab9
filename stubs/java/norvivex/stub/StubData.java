// Stand-in for the dispatcher server (stubs/): not part of the console. Its data: the users,
// channels and general settings it serves, read from stub-server-data.json (stubs/resources).
package norvivex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;

/**
 * The stand-in's users, channels and general settings. Loaded once from the data file and then
 * changed in memory only; the session fields of a user say whether and where it is logged in.
 */
final class StubData {
    static final String RESOURCE = "/stub-server-data.json";

    Map<String, String> settings = new LinkedHashMap<>();
    List<User> users = new ArrayList<>();
    List<Channel> channels = new ArrayList<>();

    static final class User {
        int id;
        String name;
        /** As typed at the login screen; the console sends its SHA-256 hex. */
        String password;
        String alias = "";
        String type = "USER";
        Map<String, String> config = new LinkedHashMap<>();
        /** Played by the stand-in itself (a gateway or bridge): online from the start, without a link. */
        boolean agent;
        /** The channel an agent stays in; null for the root channel. */
        Integer channel;
        /** The details a device agent reports (battery, charger, signal, ...); null for no device. */
        Map<String, String> device;

        /** The link the user is logged in on, or null. */
        transient LinkSession link;
        /** The user's channel while logged in. */
        transient int channelId;
    }

    static final class Channel {
        int id;
        String name;
        /** Null for the root channel. */
        Integer parent;
        /** A call channel a console created; removed again by a console. */
        boolean temporary;
        /** When a console created the call channel; 0 for the data file's channels. */
        transient long createTime;
        Map<String, String> config = new LinkedHashMap<>();
        /** The users whose consoles no longer see it (an incoming call taken on another console). */
        transient Set<Integer> hiddenFrom = ConcurrentHashMap.newKeySet();
    }

    static StubData load() throws IOException {
        try (InputStream in = StubData.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException(RESOURCE + " is not on the classpath");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                StubData data = new Gson().fromJson(reader, StubData.class);
                // Call channels come and go while tests and commands read the list.
                data.channels = new CopyOnWriteArrayList<>(data.channels);
                return data;
            }
        }
    }

    User userByName(String name) {
        for (User user : users) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    /** Whether the user is online: logged in on a link, or played by the stand-in. */
    static boolean isOnline(User user) {
        return user.link != null || user.agent;
    }

    User userById(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    Channel channel(int id) {
        for (Channel channel : channels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    /** The channel without a parent, where a user lands after logging in. */
    Channel root() {
        for (Channel channel : channels) {
            if (channel.parent == null) {
                return channel;
            }
        }
        return channels.get(0);
    }
}
