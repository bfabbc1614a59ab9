// Stand-in for the dispatcher server (stubs/): not part of the console. The phonebook v1 REST of
// the server: address books of vCards, held in memory and seeded from the "vcards" section of
// stub-server-data.json.
package norvivex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The address books under /api/phonebook/v1. A book is named by the query parameter {@code id}
 * (sync) or {@code book_id} (contacts); without one it is the default book "" (the SIP role
 * catalogue). Each contact has an id, an etag that grows with every change, and its vCard text.
 * <ul>
 * <li>GET addressbook/sync?since=N&amp;limit=M: {"data":{"sync":S,"changes":[{"id","type"}]}}, the last change
 * of each contact after sync point N (type create, update or delete);</li>
 * <li>GET contacts?id=1&amp;id=2: {"data":[{"id","etag","vcard"}]} of those that exist;</li>
 * <li>PUT contacts {"contacts":[{"id","etag","vcard"} | {"vcard"}]}: updates (the etag must match) or
 * creates; 201, or 409/404 and nothing changed;</li>
 * <li>DELETE contacts?id=1&amp;etag=1&amp;...: removes; 200, or 409/404 and nothing removed.</li>
 * <li>GET addressbook?id=B: {"data":{"id","columns":[five titles, "" for the default]}};
 * PUT addressbook?id=B {"columns":[...]}: stores the titles; 200.</li>
 * </ul>
 * Console commands: "vcards [book]", "phonebook-columns [book]", "phonebook-editor &lt;user&gt; 1|0".
 */
final class PhoneBook {
    static final String PATH = "/api/phonebook/v1/";
    /** The user config that makes a user a phone-book editor. */
    static final String EDITOR = "phonebook_editor";

    /** A contact as the server holds it; {@code seq} is the sync point of its last change. */
    private static final class Contact {
        int id;
        String book = "";
        int etag = 1;
        String vcard;
        transient long seq;
        transient boolean deleted;
    }

    /** The seed section of the data file. */
    private static final class Seed {
        List<Contact> vcards = new ArrayList<>();
    }

    private record Entry(Integer id, Integer etag, String vcard) {
    }

    private record Body(List<Entry> contacts) {
    }

    private record ColumnTitles(List<String> columns) {
    }

    /** An answer: the status and the JSON body. */
    record Answer(int status, Map<String, ?> json) {
    }

    private final Map<Integer, Contact> contacts = new LinkedHashMap<>();
    /** The column titles of each book that has stored them. */
    private final Map<String, List<String>> columns = new LinkedHashMap<>();
    private long seq;
    private int lastId;

    PhoneBook(StubServer server) {
        try (InputStream in = PhoneBook.class.getResourceAsStream(StubData.RESOURCE);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            for (Contact contact : seed.vcards) {
                contact.seq = ++seq;
                contacts.put(contact.id, contact);
                lastId = Math.max(lastId, contact.id);
            }
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("phone book seed: " + failure, failure);
        }
        server.registerCommand("vcards", words -> list(words.length > 1 ? words[1] : ""));
        server.registerCommand("phonebook-columns", words -> columnTitles(words.length > 1 ? words[1] : ""));
        server.registerCommand("phonebook-editor", words -> {
            StubData.User user = words.length == 3 ? server.data.userByName(words[1]) : null;
            if (user == null) {
                return "usage: phonebook-editor <user> 1|0";
            }
            server.putUserConfig(user, Map.of(EDITOR, words[2]));
            return user.name + " " + EDITOR + "=" + words[2];
        });
    }

    /** The console command "vcards [book]": the contacts of the book, one a line. */
    synchronized String list(String book) {
        StringBuilder text = new StringBuilder();
        for (Contact contact : contacts.values()) {
            if (!contact.deleted && contact.book.equals(book)) {
                text.append(contact.id).append(" etag ").append(contact.etag).append(": ")
                        .append(contact.vcard.replace("\r\n", " | ").replace("\n", " | ")).append('\n');
            }
        }
        return text.isEmpty() ? "(no vcards in book '" + book + "')" : text.toString().trim();
    }

    /** The console command "phonebook-columns [book]": the stored column titles ("" for a default). */
    synchronized String columnTitles(String book) {
        return book + ": " + columns.getOrDefault(book, List.of("", "", "", "", ""));
    }

    /** Answers a request under {@link #PATH}. */
    synchronized Answer answer(String method, String path, String query, String body) {
        String resource = path.substring(PATH.length());
        Map<String, List<String>> params = params(query);
        if ("GET".equals(method) && "addressbook/sync".equals(resource)) {
            return sync(first(params, "id"), Long.parseLong(first(params, "since", "0")),
                    Integer.parseInt(first(params, "limit", "1000")));
        }
        if ("addressbook".equals(resource)) {
            return columns(method, first(params, "id"), body);
        }
        if (!"contacts".equals(resource)) {
            return new Answer(404, Map.of("message", "No " + method + " " + path));
        }
        String book = first(params, "book_id");
        return switch (method) {
            case "GET" -> get(book, params.getOrDefault("id", List.of()));
            case "PUT" -> put(book, body);
            case "DELETE" -> delete(book, params.getOrDefault("id", List.of()), params.getOrDefault("etag", List.of()));
            default -> new Answer(404, Map.of("message", "No " + method + " " + path));
        };
    }

    private Answer columns(String method, String book, String body) {
        if ("PUT".equals(method)) {
            ColumnTitles titles;
            try {
                titles = new Gson().fromJson(body, ColumnTitles.class);
            } catch (JsonParseException broken) {
                return new Answer(400, Map.of("message", "Body is not JSON"));
            }
            if (titles == null || titles.columns() == null || titles.columns().size() != 5) {
                return new Answer(400, Map.of("message", "Five column titles expected"));
            }
            columns.put(book, List.copyOf(titles.columns()));
        } else if (!"GET".equals(method)) {
            return new Answer(404, Map.of("message", "No " + method + " addressbook"));
        }
        return new Answer(200, Map.of("data", Map.of("id", book, "columns", columns.getOrDefault(book, List.of("", "", "", "", "")))));
    }

    private Answer sync(String book, long since, int limit) {
        List<Map<String, Object>> changes = new ArrayList<>();
        contacts.values().stream()
                .filter(c -> c.book.equals(book) && c.seq > since)
                .sorted((a, b) -> Long.compare(a.seq, b.seq))
                .limit(limit)
                .forEach(c -> changes.add(Map.of("id", c.id, "type", c.deleted ? "delete" : c.etag == 1 ? "create" : "update")));
        return new Answer(200, Map.of("data", Map.of("sync", seq, "changes", changes)));
    }

    private Answer get(String book, List<String> ids) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (String id : ids) {
            Contact contact = contacts.get(Integer.valueOf(id));
            if (contact != null && !contact.deleted && contact.book.equals(book)) {
                data.add(Map.of("id", contact.id, "etag", contact.etag, "vcard", contact.vcard));
            }
        }
        return new Answer(200, Map.of("data", data));
    }

    private Answer put(String book, String body) {
        Body request;
        try {
            request = new Gson().fromJson(body, Body.class);
        } catch (JsonParseException broken) {
            return new Answer(400, Map.of("message", "Body is not JSON"));
        }
        if (request == null || request.contacts() == null) {
            return new Answer(400, Map.of("message", "No contacts"));
        }
        for (Entry entry : request.contacts()) {
            if (entry.vcard() == null || !entry.vcard().startsWith("BEGIN:VCARD")) {
                return new Answer(400, Map.of("message", "Not a vCard: " + entry.vcard()));
            }
            Answer refused = entry.id() != null ? check(book, entry.id(), entry.etag()) : null;
            if (refused != null) {
                return refused;
            }
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Entry entry : request.contacts()) {
            Contact contact;
            if (entry.id() != null) {
                contact = contacts.get(entry.id());
                contact.etag++;
            } else {
                contact = new Contact();
                contact.id = ++lastId;
                contact.book = book;
                contacts.put(contact.id, contact);
            }
            contact.vcard = entry.vcard();
            contact.seq = ++seq;
            data.add(Map.of("id", contact.id, "etag", contact.etag));
        }
        return new Answer(201, Map.of("data", data));
    }

    private Answer delete(String book, List<String> ids, List<String> etags) {
        if (ids.isEmpty() || ids.size() != etags.size()) {
            return new Answer(400, Map.of("message", "Each id needs its etag"));
        }
        for (int i = 0; i < ids.size(); i++) {
            Answer refused;
            try {
                refused = check(book, Integer.valueOf(ids.get(i)), Integer.valueOf(etags.get(i)));
            } catch (NumberFormatException notNumber) {
                refused = new Answer(400, Map.of("message", "Bad id " + ids.get(i) + " or etag " + etags.get(i)));
            }
            if (refused != null) {
                return refused;
            }
        }
        for (String id : ids) {
            Contact contact = contacts.get(Integer.valueOf(id));
            contact.deleted = true;
            contact.seq = ++seq;
        }
        return new Answer(200, Map.of());
    }

    /** Null when the contact exists in the book with that etag, else the refusal. */
    private Answer check(String book, int id, Integer etag) {
        Contact contact = contacts.get(id);
        if (contact == null || contact.deleted || !contact.book.equals(book)) {
            return new Answer(404, Map.of("message", "No contact " + id));
        }
        if (etag == null || etag != contact.etag) {
            return new Answer(409, Map.of("message", "Contact " + id + " has etag " + contact.etag + ", not " + etag));
        }
        return null;
    }

    private static Map<String, List<String>> params(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        return first(params, key, "");
    }

    private static String first(Map<String, List<String>> params, String key, String fallback) {
        List<String> values = params.get(key);
        return values != null && !values.isEmpty() ? values.get(0) : fallback;
    }
}
