// Stand-in for the dispatcher server (stubs/): not part of the console. Channel status messages: the
// catalogue of status messages and the status each channel shows, over REST and SSE.
package norvivex.stub;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * <ul>
 * <li>{@code GET /api/status_messages}: {"status_messages": [{id, text, color, accessed}...]}, seeded from
 * the data file's {@code status_messages};</li>
 * <li>{@code GET /api/status_messages/channels}: {"channel_statuses": [{channelId, statusId}...]}.</li>
 * </ul>
 * Console commands (each pushes its SSE event): {@code stm-add <color|-> <text...>} ({@code stm_create}),
 * {@code stm-update <id> <color|-> <text...>} ({@code stm_update}), {@code stm-delete <id>...}
 * ({@code stm_delete}), {@code cs-set <channel> <status id>} ({@code cs_create}), {@code cs-delete <channel>...}
 * ({@code cs_delete}), {@code stms} (lists both).
 */
final class StatusMessages {
    static final String PATH = "/api/status_messages";

    private static final Gson gson = new Gson();

    private final StubServer server;
    private final Map<Integer, Map<String, Object>> catalogue = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> channelStatuses = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    StatusMessages(StubServer server) {
        this.server = server;
        try (InputStream in = StatusMessages.class.getResourceAsStream(StubData.RESOURCE)) {
            JsonElement seeded = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("status_messages");
            if (seeded != null) {
                for (JsonElement element : seeded.getAsJsonArray()) {
                    JsonObject stm = element.getAsJsonObject();
                    put(stm.get("id").getAsInt(), stm.get("text").getAsString(),
                            stm.has("color") ? stm.get("color").getAsString() : "",
                            !stm.has("accessed") || stm.get("accessed").getAsBoolean());
                }
            }
        } catch (Exception broken) {
            throw new IllegalStateException("Cannot read the status messages of " + StubData.RESOURCE, broken);
        }
        server.registerCommand("stm-add", words -> {
            Map<String, Object> stm = put(lastId.get() + 1, text(words, 2), color(words[1]), true);
            server.pushEvent("stm_create", gson.toJson(stm));
            return "status message " + stm.get("id");
        });
        server.registerCommand("stm-update", words -> {
            int id = Integer.parseInt(words[1]);
            if (!catalogue.containsKey(id)) {
                return "no status message " + id;
            }
            server.pushEvent("stm_update", gson.toJson(put(id, text(words, 3), color(words[2]), true)));
            return "status message " + id + " updated";
        });
        server.registerCommand("stm-delete", words -> {
            List<Integer> ids = ids(words);
            ids.forEach(catalogue::remove);
            channelStatuses.values().removeIf(ids::contains);
            server.pushEvent("stm_delete", gson.toJson(ids));
            return "deleted " + ids;
        });
        server.registerCommand("cs-set", words -> {
            int channel = Integer.parseInt(words[1]);
            int status = Integer.parseInt(words[2]);
            if (server.data.channel(channel) == null || !catalogue.containsKey(status)) {
                return "no channel " + channel + " or status message " + status;
            }
            channelStatuses.put(channel, status);
            server.pushEvent("cs_create", gson.toJson(Map.of("channelId", channel, "statusId", status)));
            return "channel " + channel + " shows " + status;
        });
        server.registerCommand("cs-delete", words -> {
            List<Integer> channels = ids(words);
            channels.forEach(channelStatuses::remove);
            server.pushEvent("cs_delete", gson.toJson(channels));
            return "cleared " + channels;
        });
        server.registerCommand("stms", words -> "catalogue " + catalogue.values() + "\nchannels " + channelStatuses);
    }

    PhoneBook.Answer answer(String method, String path) {
        if (!"GET".equals(method)) {
            return new PhoneBook.Answer(405, Map.of("success", false));
        }
        if (PATH.equals(path)) {
            return new PhoneBook.Answer(200, Map.of("status_messages", new ArrayList<>(catalogue.values())));
        }
        if ((PATH + "/channels").equals(path)) {
            List<Map<String, Integer>> list = new ArrayList<>();
            channelStatuses.forEach((channel, status) -> list.add(Map.of("channelId", channel, "statusId", status)));
            return new PhoneBook.Answer(200, Map.of("channel_statuses", list));
        }
        return new PhoneBook.Answer(404, Map.of("success", false));
    }

    private Map<String, Object> put(int id, String text, String color, boolean accessed) {
        Map<String, Object> stm = new LinkedHashMap<>();
        stm.put("id", id);
        stm.put("text", text);
        stm.put("color", color);
        stm.put("accessed", accessed);
        catalogue.put(id, stm);
        lastId.accumulateAndGet(id, Math::max);
        return stm;
    }

    private static String text(String[] words, int from) {
        return String.join(" ", Arrays.asList(words).subList(from, words.length));
    }

    private static String color(String word) {
        return "-".equals(word) ? "" : word;
    }

    private static List<Integer> ids(String[] words) {
        return Arrays.stream(words).skip(1).map(Integer::valueOf).toList();
    }
}
