/*
 * Performs phone-book writes as a chain of asynchronous requests. run copies the two lists, and
 * step sends one request and continues from that request's answer until both lists are empty or a
 * step fails, reporting through the Listener. Column titles are saved and loaded with single
 * requests to the addressbook endpoint. Call adapts the base Request so each answer arrives as a
 * status code and a body reduced to its error message.
 */
package norvivex.plugins.phone_book;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * Writes to the "phones" book of the phonebook API, one contact a request, in order: PUT
 * contacts?book_id=phones (create without id, update with id and etag) and DELETE
 * contacts?book_id=phones&amp;id=&amp;etag=; the column titles with PUT addressbook?id=phones. A
 * saved contact takes over the id and etag the server answers. The first failure ends the run.
 */
public class PhoneBookWriter {

    /** The step that failed. */
    public enum Stage {
        SAVE,
        DELETE
    }

    /** The outcome of one run. */
    public interface Listener {
        void progress(int done, int total);

        void done();

        void failed(Stage stage, String message);
    }

    private final String serverUri;
    private final String token;

    public PhoneBookWriter(String serverUri, String token) {
        this.serverUri = serverUri;
        this.token = token;
    }

    /** Deletes the first list, then saves the second; progress counts both. */
    public void run(List<VCard> toDelete, List<VCard> toSave, Listener listener) {
        // Copies the lists so step can remove items without touching the caller's lists; total is
        // fixed up front. For example, 2 deletes and 3 saves report progress 1/5 through 5/5.
        step(new ArrayList<>(toDelete), new ArrayList<>(toSave), 0, toDelete.size() + toSave.size(), listener);
    }

    private void step(List<VCard> toDelete, List<VCard> toSave, int done, int total, Listener listener) {
        // With both lists empty from the start, done is called at once and no request is sent, as
        // for saveAll of an empty list.
        if (toDelete.isEmpty() && toSave.isEmpty()) {
            listener.done();
            return;
        }
        boolean deleting = !toDelete.isEmpty();
        // Always takes from the front, so deletes run in list order before any save.
        VCard vc = deleting ? toDelete.remove(0) : toSave.remove(0);
        Call call = deleting
                ? new Call(Method.DELETE, serverUri + "/api/phonebook/v1/contacts?book_id=phones&id=" + vc.getId() + "&etag=" + vc.getEtag(), token, null)
                : new Call(Method.PUT, serverUri + "/api/phonebook/v1/contacts?book_id=phones", token, contactsBody(vc));
        call.onAnswer = (status, body) -> {
            // A delete needs 200 and a save needs 201. Any other status, including -1 from a
            // transport error, ends the run with the message.
            if (deleting ? status != 200 : status != 201) {
                listener.failed(deleting ? Stage.DELETE : Stage.SAVE, body);
                return;
            }
            if (!deleting) {
                // The answer's id and etag are written into the caller's own VCard object, since
                // the list copy is shallow, so saving it again becomes an update.
                takeOver(vc, body);
            }
            listener.progress(done + 1, total);
            // The next step starts from inside this answer callback, so the requests run strictly
            // one after another.
            step(toDelete, toSave, done + 1, total, listener);
        };
        call.execute();
    }

    private static String contactsBody(VCard vc) {
        JsonObject entry = new JsonObject();
        // Without an id the entry creates a contact; with one it also carries the etag and updates
        // the stored contact.
        if (vc.getId() != null) {
            entry.addProperty("id", vc.getId());
            entry.addProperty("etag", vc.getEtag());
        }
        entry.addProperty("vcard", vc.serialize());
        JsonArray contacts = new JsonArray();
        contacts.add(entry);
        JsonObject body = new JsonObject();
        body.add("contacts", contacts);
        return body.toString();
    }

    private static void takeOver(VCard vc, String body) {
        try {
            // Expects an answer like {"data":[{"id":…,"etag":…}]} and reads only the first entry.
            JsonObject saved = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
            vc.setId(saved.get("id").getAsInt());
            vc.setEtag(saved.get("etag").getAsInt());
        } catch (RuntimeException unexpected) {
            // the next sync brings the stored contact
        }
    }

    /** Stores the column titles of the book; a title equal to its default is stored blank. */
    public void saveColumnTitles(List<String> titles, List<String> defaults, Listener listener) {
        JsonArray columns = new JsonArray();
        for (int i = 0; i < titles.size(); i++) {
            // For example, titles [Cat, Info] over defaults [Cat, Description] send ["", "Info"],
            // so a blank stands for the default. Titles beyond the defaults are sent as they are.
            columns.add(i < defaults.size() && titles.get(i).equals(defaults.get(i)) ? "" : titles.get(i));
        }
        JsonObject body = new JsonObject();
        body.add("columns", columns);
        Call call = new Call(Method.PUT, serverUri + "/api/phonebook/v1/addressbook?id=phones", token, body.toString());
        call.onAnswer = (status, answer) -> {
            // Only 200 counts as success for the titles.
            if (status == 200) {
                listener.done();
            } else {
                listener.failed(Stage.SAVE, answer);
            }
        };
        call.execute();
    }

    /** Reads the column titles of the book; blank where the default applies. */
    public void loadColumnTitles(java.util.function.Consumer<List<String>> onLoaded) {
        Call call = new Call(Method.GET, serverUri + "/api/phonebook/v1/addressbook?id=phones", token, null);
        call.onAnswer = (status, body) -> {
            // A non-200 answer calls nothing, so the caller's titles stay as they were.
            if (status == 200) {
                try {
                    JsonArray columns = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("columns");
                    List<String> titles = new ArrayList<>();
                    // JSON null entries become "", the same as blank titles, so
                    // PhoneBookColumns.titles falls back to the default for them.
                    columns.forEach(c -> titles.add(c.isJsonNull() ? "" : c.getAsString()));
                    onLoaded.accept(titles);
                } catch (RuntimeException unexpected) {
                    // A body of unexpected shape gives an empty list, which means all defaults.
                    onLoaded.accept(List.of());
                }
            }
        };
        call.execute();
    }

    /** One request; the answer is its status and body, or -1 and the error. */
    private static final class Call extends Request {
        private final String data;
        /**
         * Must be set before execute; both answer paths call it without a null check.
         */
        private BiConsumer<Integer, String> onAnswer;

        Call(Method method, String url, String token, String data) {
            super(method, url, token);
            this.data = data;
        }

        @Override
        protected void onBeforeSend() {
            // Only PUT calls carry data; GET and DELETE send no body.
            if (data != null) {
                setData(data);
            }
        }

        @Override
        protected void onResponseReceived(HttpResponse httpResponse) {
            String body;
            try {
                // A missing or unreadable entity gives an empty body, which is still passed on
                // with the status.
                body = httpResponse.getEntity() != null ? EntityUtils.toString(httpResponse.getEntity()) : "";
            } catch (Exception unreadable) {
                body = "";
            }
            onAnswer.accept(httpResponse.getStatusLine().getStatusCode(), message(body));
        }

        @Override
        protected void onError(String errorMessage) {
            // -1 marks a transport error, which no success check accepts.
            onAnswer.accept(-1, errorMessage);
        }

        /** The "message" of an error answer, else the body itself. */
        private static String message(String body) {
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // A JSON object with a "message" yields that text; anything else, including a JSON
                // array or plain text, yields the raw body.
                return json.has("message") ? json.get("message").getAsString() : body;
            } catch (RuntimeException notJson) {
                return body;
            }
        }
    }
}
