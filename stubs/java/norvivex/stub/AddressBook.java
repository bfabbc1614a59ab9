// Stand-in for the dispatcher server (stubs/): not part of the console. The server's address book
// (phonebook API): its contacts in vCard form, read from the "addressbook" section of the data file.
package norvivex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;

/**
 * GET {@code /api/phonebook/v1/addressbook/sync?since=N}: the change log after change N, each
 * contact once ({"data": {"changes": [{"id", "type"}]}}); GET {@code /api/phonebook/v1/contacts?id=..}:
 * the named contacts ({"data": [{"id", "etag", "vcard"}]}).
 */
final class AddressBook {
    static final String SYNC_PATH = "/api/phonebook/v1/addressbook/sync";
    static final String CONTACTS_PATH = "/api/phonebook/v1/contacts";

    static final class Contact {
        int id;
        int etag;
        String vcard;
    }

    private record Section(List<Contact> addressbook) {
    }

    private final List<Contact> contacts = new CopyOnWriteArrayList<>();

    AddressBook() throws IOException {
        try (InputStream in = AddressBook.class.getResourceAsStream(StubData.RESOURCE);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Section section = new Gson().fromJson(reader, Section.class);
            if (section.addressbook() != null) {
                contacts.addAll(section.addressbook());
            }
        }
    }

    /** The answer to a GET of the address book, or null for another path. */
    Map<String, Object> answer(String path, String query) {
        if (SYNC_PATH.equals(path)) {
            long since = 0;
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("since=")) {
                    since = Long.parseLong(parameter.substring("since=".length()));
                }
            }
            List<Map<String, Object>> changes = new ArrayList<>();
            for (Contact contact : contacts) {
                if (contact.etag > since) {
                    changes.add(Map.of("id", contact.id, "type", "update"));
                }
            }
            return Map.of("data", Map.of("changes", changes));
        }
        if (CONTACTS_PATH.equals(path)) {
            Set<String> ids = new HashSet<>();
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("id=")) {
                    ids.add(parameter.substring("id=".length()));
                }
            }
            List<Map<String, Object>> found = new ArrayList<>();
            for (Contact contact : contacts) {
                if (ids.contains(String.valueOf(contact.id))) {
                    found.add(Map.of("id", contact.id, "etag", contact.etag, "vcard", contact.vcard));
                }
            }
            return Map.of("data", found);
        }
        return null;
    }
}
