// Stand-in for the dispatcher server (stubs/): not part of the console. The Redmine back end the
// server proxies under /api/emc/*.json for the issue tracker (OFS): reference data, projects, groups,
// issues with journals and attachments, uploads, held in memory and seeded from the data file's
// "redmine" entry; issue changes are pushed to every console as issue_* events.
package norvivex.stub;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The paths (all with ".json", the user from the Bearer token):
 * <ul>
 * <li>GET enumerations/issue_priorities, issue_statuses, trackers, roles, custom_fields: the seed;</li>
 * <li>GET projects (offset, limit): the projects whose members hold the user; the host project is
 * named "DC {host}:{port}" after the address the console reached; PUT projects/{id}: its description;</li>
 * <li>GET/POST groups, GET/PUT/DELETE groups/{id}, POST groups/{id}/users {user_ids},
 * DELETE groups/{id}/users/{user};</li>
 * <li>POST issues {issue}, GET/PUT/DELETE issues/{id} (PUT adds a journal of the changes; deleting
 * re-parents the children to none); POST uploads (the file's bytes; answers a token that an issue's
 * "uploads" turns into an attachment), DELETE attachments/{id}, GET attachments/download/{id}/{name};</li>
 * <li>POST issue_list {project, page, per_page, include_all, sort, direction, filters [{field, value}],
 * parent_id}: {issues, total_count}; POST issue_count {project, filters}: {count}.</li>
 * </ul>
 * Console commands: {@code issue <user> <priority id> <subject...>} (a field user files an issue:
 * issue_create), {@code issues} (the list).
 */
final class Redmine {
    static final String PATH = "/api/emc/";
    private static final Gson gson = new Gson();

    record Answer(int status, String contentType, byte[] body) {
        static Answer json(int status, JsonElement json) {
            return new Answer(status, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private record Upload(String token, byte[] bytes) {
    }

    private final StubServer server;
    private final JsonObject seed;
    private final Map<Long, JsonObject> projects = new LinkedHashMap<>();
    private final Map<Long, JsonObject> groups = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> issues = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private long lastIssueId = 1000;
    /** Ids of groups, journals and attachments. */
    private long lastId = 5000;
    /** The address the consoles reached the server at ("127.0.0.1:8443"), from the last request. */
    private String lastHost = "127.0.0.1";
    private boolean seeded;
    /** Set while the seed is filed: no events for it. */
    private boolean seeding;

    Redmine(StubServer server) {
        this.server = server;
        try (InputStream in = Redmine.class.getResourceAsStream(StubData.RESOURCE);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("redmine");
        } catch (Exception failure) {
            throw new IllegalStateException("redmine seed: " + failure, failure);
        }
        seed.getAsJsonArray("projects").forEach(p -> projects.put(p.getAsJsonObject().get("id").getAsLong(), p.getAsJsonObject()));
        seed.getAsJsonArray("groups").forEach(g -> groups.put(g.getAsJsonObject().get("id").getAsLong(), g.getAsJsonObject()));
        server.registerCommand("issue", this::fileIssue);
        server.registerCommand("issues", words -> {
            StringBuilder list = new StringBuilder();
            issues.values().stream().sorted(Comparator.comparingLong(i -> i.get("id").getAsLong()))
                    .forEach(i -> list.append(i).append('\n'));
            return list.toString().trim();
        });
    }

    /** The issue of that id as held (its project by id only), or null. */
    synchronized JsonObject issue(long id) {
        seedIssues();
        return issues.get(id);
    }

    /** The group of that id with its users' ids, or null. */
    synchronized JsonObject group(long id) {
        return groups.get(id);
    }

    /** The description of the project of that id (the host project's holds its settings). */
    synchronized String projectDescription(long id) {
        return projects.get(id).get("description").getAsString();
    }

    /** The groups' names in id order. */
    synchronized List<String> groupNames() {
        return groups.values().stream().sorted(Comparator.comparingLong(g -> g.get("id").getAsLong()))
                .map(g -> g.get("name").getAsString()).toList();
    }

    /** Files the data file's issues, once the users are loaded (at the first request or command). */
    private void seedIssues() {
        if (seeded) {
            return;
        }
        seeded = true;
        seeding = true;
        if (seed.has("issues")) {
            for (JsonElement given : seed.getAsJsonArray("issues")) {
                issues("POST", new String[]{"issues"}, "", given.getAsJsonObject().get("author_id").getAsInt(), lastHost,
                        wrap("issue", given).toString());
            }
        }
        seeding = false;
    }

    synchronized Answer answer(String method, String path, String query, byte[] raw, int userId, String host) {
        lastHost = host;
        seedIssues();
        String rest = path.substring(PATH.length()).replaceFirst("\\.json$", "");
        String[] parts = rest.split("/");
        String body = raw != null ? new String(raw, StandardCharsets.UTF_8) : "";
        try {
            switch (parts[0]) {
                case "enumerations":
                    // Every path under enumerations answers the issue priorities, whatever name
                    // follows. Redmine's own API serves each enumeration, such as
                    // time_entry_activities, at its own path.
                    return list("issue_priorities", seed.getAsJsonArray("priorities"));
                case "issue_statuses":
                case "trackers":
                case "roles":
                case "custom_fields":
                    return list(parts[0], seed.getAsJsonArray(parts[0]));
                case "projects":
                    return projects(method, parts, userId, host, body);
                case "groups":
                    return groups(method, parts, body);
                case "issues":
                    return issues(method, parts, query, userId, host, body);
                case "uploads":
                    // The token is a random UUID. Redmine's own upload tokens carry the upload's
                    // id and a digest, so a token from here cannot be told apart by id.
                    String token = UUID.randomUUID().toString();
                    uploads.put(token, new Upload(token, raw));
                    JsonObject upload = new JsonObject();
                    upload.addProperty("token", token);
                    return Answer.json(201, wrap("upload", upload));
                case "attachments":
                    return attachments(method, parts);
                case "issue_list":
                    return issueList(JsonParser.parseString(body).getAsJsonObject(), host);
                case "issue_count":
                    JsonObject count = new JsonObject();
                    count.addProperty("count", select(JsonParser.parseString(body).getAsJsonObject(), host).size());
                    return Answer.json(200, count);
                default:
                    return notFound(method, path);
            }
        } catch (RuntimeException broken) {
            JsonObject errors = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(broken.toString());
            errors.add("errors", list);
            return Answer.json(422, errors);
        }
    }

    private static Answer notFound(String method, String path) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "No " + method + " " + path);
        return Answer.json(404, answer);
    }

    private static Answer ok() {
        // Successful PUT and DELETE calls answer 200 with an empty object here. Redmine's own API
        // answers them with 204 No Content and no body.
        return Answer.json(200, new JsonObject());
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    /**
     * Collections come back whole, with only total_count. Redmine's own API pages them by offset
     * and limit (25 items by default) and echoes both next to total_count. Here any offset or
     * limit in the query is ignored, for projects as for the rest.
     */
    private static Answer list(String key, JsonArray items) {
        JsonObject answer = wrap(key, items);
        answer.addProperty("total_count", items.size());
        return Answer.json(200, answer);
    }

    /** The host project's name for the console that reached the server at host ("127.0.0.1:8443"). */
    private static String hostName(String host) {
        return "DC " + host;
    }

    private JsonObject project(JsonObject project, String host) {
        JsonObject shown = new JsonObject();
        shown.add("id", project.get("id"));
        shown.addProperty("name", project.has("name") ? project.get("name").getAsString() : hostName(host));
        shown.add("description", project.get("description"));
        if (project.has("parent")) {
            JsonObject parent = projects.get(project.get("parent").getAsLong());
            JsonObject ref = new JsonObject();
            ref.add("id", parent.get("id"));
            ref.addProperty("name", project(parent, host).get("name").getAsString());
            shown.add("parent", ref);
        }
        shown.add("trackers", seed.getAsJsonArray("trackers"));
        return shown;
    }

    private boolean isMember(JsonObject project, int userId) {
        StubData.User user = server.data.userById(userId);
        for (JsonElement member : project.getAsJsonArray("members")) {
            if (user != null && member.getAsString().equals(user.name)) {
                return true;
            }
        }
        return false;
    }

    private Answer projects(String method, String[] parts, int userId, String host, String body) {
        if ("GET".equals(method) && parts.length == 1) {
            JsonArray visible = new JsonArray();
            projects.values().stream().filter(p -> isMember(p, userId)).forEach(p -> visible.add(project(p, host)));
            return list("projects", visible);
        }
        JsonObject project = parts.length > 1 ? projects.get(Long.parseLong(parts[1])) : null;
        if ("PUT".equals(method) && project != null) {
            JsonObject change = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("project");
            if (change.has("description")) {
                project.add("description", change.get("description"));
            }
            return ok();
        }
        return notFound(method, "projects");
    }

    private JsonObject userRef(long id) {
        StubData.User user = server.data.userById((int) id);
        if (user == null) {
            return null;
        }
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        ref.addProperty("name", user.name);
        return ref;
    }

    private Answer groups(String method, String[] parts, String body) {
        if (parts.length == 1) {
            if ("POST".equals(method)) {
                JsonObject group = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("group");
                JsonObject created = new JsonObject();
                created.addProperty("id", ++lastId);
                created.addProperty("name", group.get("name").getAsString());
                created.add("users", new JsonArray());
                groups.put(lastId, created);
                return Answer.json(201, wrap("group", groupShown(created, true)));
            }
            JsonArray all = new JsonArray();
            groups.values().stream().sorted(Comparator.comparingLong(g -> g.get("id").getAsLong()))
                    .forEach(g -> all.add(groupShown(g, false)));
            return list("groups", all);
        }
        JsonObject group = groups.get(Long.parseLong(parts[1]));
        if (group == null) {
            return notFound(method, "groups/" + parts[1]);
        }
        JsonArray users = group.getAsJsonArray("users");
        if (parts.length == 3 && "POST".equals(method)) {
            for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("user_ids")) {
                if (!users.contains(id)) {
                    users.add(id.getAsLong());
                }
            }
            return ok();
        }
        if (parts.length == 4 && "DELETE".equals(method)) {
            users.remove(new com.google.gson.JsonPrimitive(Long.parseLong(parts[3])));
            return ok();
        }
        switch (method) {
            case "GET":
                return Answer.json(200, wrap("group", groupShown(group, true)));
            case "PUT":
                JsonObject change = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("group");
                if (change.has("name")) {
                    group.add("name", change.get("name"));
                }
                return ok();
            case "DELETE":
                groups.remove(group.get("id").getAsLong());
                return ok();
            default:
                return notFound(method, "groups");
        }
    }

    private JsonObject groupShown(JsonObject group, boolean withUsers) {
        JsonObject shown = new JsonObject();
        shown.add("id", group.get("id"));
        shown.add("name", group.get("name"));
        if (withUsers) {
            JsonArray users = new JsonArray();
            group.getAsJsonArray("users").forEach(id -> {
                JsonObject ref = userRef(id.getAsLong());
                if (ref != null) {
                    users.add(ref);
                }
            });
            shown.add("users", users);
        }
        return shown;
    }

    private static JsonObject byId(JsonArray items, JsonElement id) {
        if (id == null || id.isJsonNull()) {
            return null;
        }
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsLong() == id.getAsLong()) {
                JsonObject ref = new JsonObject();
                ref.add("id", item.getAsJsonObject().get("id"));
                ref.add("name", item.getAsJsonObject().get("name"));
                return ref;
            }
        }
        throw new IllegalArgumentException("unknown id " + id);
    }

    private Answer issues(String method, String[] parts, String query, int userId, String host, String body) {
        if (parts.length == 1 && "POST".equals(method)) {
            JsonObject given = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("issue");
            if (!given.has("subject") || given.get("subject").getAsString().isBlank()
                    || !given.has("project_id") || !projects.containsKey(given.get("project_id").getAsLong())) {
                throw new IllegalArgumentException("subject and project are required");
            }
            JsonObject issue = new JsonObject();
            long id = ++lastIssueId;
            issue.addProperty("id", id);
            JsonObject project = projects.get(given.get("project_id").getAsLong());
            JsonObject projectRef = new JsonObject();
            projectRef.add("id", project.get("id"));
            issue.add("project", projectRef);
            issue.add("author", userRef(userId));
            issue.addProperty("created_on", Instant.now().toString());
            issue.add("journals", new JsonArray());
            issue.add("attachments", new JsonArray());
            issue.add("status", byId(seed.getAsJsonArray("issue_statuses"), seed.getAsJsonArray("issue_statuses").get(0).getAsJsonObject().get("id")));
            issue.add("priority", byId(seed.getAsJsonArray("priorities"), seed.getAsJsonArray("priorities").get(0).getAsJsonObject().get("id")));
            issue.add("tracker", byId(seed.getAsJsonArray("trackers"), seed.getAsJsonArray("trackers").get(0).getAsJsonObject().get("id")));
            issue.addProperty("done_ratio", 0);
            apply(issue, given, null);
            issues.put(id, issue);
            if (!seeding) {
                server.pushEvent("issue_create", notify(id, "Subject", issue.get("subject").getAsString()));
            }
            return Answer.json(201, wrap("issue", shownIssue(issue, host)));
        }
        JsonObject issue = parts.length > 1 ? issues.get(Long.parseLong(parts[1])) : null;
        if (issue == null) {
            return notFound(method, "issues");
        }
        long id = issue.get("id").getAsLong();
        switch (method) {
            case "GET":
                return Answer.json(200, wrap("issue", shownIssue(issue, host)));
            case "PUT":
                JsonObject given = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("issue");
                JsonArray details = new JsonArray();
                apply(issue, given, details);
                if (!details.isEmpty() || given.has("notes")) {
                    JsonObject journal = new JsonObject();
                    journal.addProperty("id", ++lastId);
                    journal.add("user", userRef(userId));
                    journal.add("notes", given.has("notes") ? given.get("notes") : null);
                    journal.addProperty("created_on", Instant.now().toString());
                    journal.add("details", details);
                    issue.getAsJsonArray("journals").add(journal);
                    JsonArray changed = new JsonArray();
                    details.forEach(d -> {
                        JsonObject field = new JsonObject();
                        field.add("fieldName", d.getAsJsonObject().get("name"));
                        field.add("value", d.getAsJsonObject().get("new_value"));
                        changed.add(field);
                    });
                    JsonObject event = new JsonObject();
                    JsonArray ids = new JsonArray();
                    ids.add(id);
                    event.add("id", ids);
                    event.add("notifyFields", changed);
                    server.pushEvent("issue_update", event.toString());
                }
                // An updated issue is answered with 200 and the issue's new state. Redmine's own
                // API answers an issue update with 204 No Content, so a client has to fetch the
                // issue again to see it.
                return Answer.json(200, wrap("issue", shownIssue(issue, host)));
            case "DELETE":
                issues.remove(id);
                issues.values().stream().filter(i -> Objects.equals(parentOf(i), id)).forEach(i -> i.add("parent_issue_id", null));
                server.pushEvent("issue_delete", notify(id, "Subject", issue.get("subject").getAsString()));
                return ok();
            default:
                return notFound(method, "issues");
        }
    }

    /** The issue as the console gets it: its project named for the console's address. */
    private JsonObject shownIssue(JsonObject issue, String host) {
        JsonObject copy = issue.deepCopy();
        JsonObject project = projects.get(issue.getAsJsonObject("project").get("id").getAsLong());
        copy.getAsJsonObject("project").addProperty("name", project(project, host).get("name").getAsString());
        return copy;
    }

    private static Long parentOf(JsonObject issue) {
        JsonElement parent = issue.get("parent_issue_id");
        return parent == null || parent.isJsonNull() ? null : parent.getAsLong();
    }

    private static String notify(long id, String field, String value) {
        return String.format("{\"id\":[%d],\"notifyFields\":[{\"fieldName\":%s,\"value\":%s}]}", id,
                gson.toJson(field), gson.toJson(value));
    }

    /**
     * Takes the changes of the body into the issue: the plain fields, the references by their
     * "_id" (0 clears an assignee or parent), custom fields and uploads. With details, each change
     * is listed as a journal detail.
     */
    private void apply(JsonObject issue, JsonObject given, JsonArray details) {
        for (String field : List.of("subject", "description", "done_ratio")) {
            if (given.has(field)) {
                change(issue, field, field, given.get(field), details);
            }
        }
        Map<String, JsonArray> references = new LinkedHashMap<>();
        references.put("status", seed.getAsJsonArray("issue_statuses"));
        references.put("priority", seed.getAsJsonArray("priorities"));
        references.put("tracker", seed.getAsJsonArray("trackers"));
        references.forEach((field, items) -> {
            if (given.has(field + "_id")) {
                change(issue, field, field + "_id", byId(items, given.get(field + "_id")), details);
            }
        });
        if (given.has("assigned_to_id")) {
            long assignee = given.get("assigned_to_id").getAsLong();
            JsonObject ref = assignee == 0 ? null : userRef(assignee);
            if (assignee != 0 && ref == null) {
                throw new IllegalArgumentException("unknown assignee " + assignee);
            }
            change(issue, "assigned_to", "assigned_to_id", ref, details);
            if (ref != null) {
                issue.remove("assigned_to_group");
            }
        }
        if (given.has("assigned_to_group_id")) {
            JsonObject group = groups.get(given.get("assigned_to_group_id").getAsLong());
            if (group == null) {
                throw new IllegalArgumentException("unknown group " + given.get("assigned_to_group_id"));
            }
            change(issue, "assigned_to_group", "assigned_to_id", groupShown(group, false), details);
            issue.remove("assigned_to");
        }
        if (given.has("parent_issue_id")) {
            long parent = given.get("parent_issue_id").getAsLong();
            if (parent != 0 && !issues.containsKey(parent)) {
                throw new IllegalArgumentException("unknown parent " + parent);
            }
            change(issue, "parent_issue_id", "parent_id", parent == 0 ? null : new com.google.gson.JsonPrimitive(parent), details);
        }
        if (given.has("custom_fields")) {
            JsonArray values = new JsonArray();
            for (JsonElement value : given.getAsJsonArray("custom_fields")) {
                JsonObject field = value.getAsJsonObject();
                for (JsonElement known : seed.getAsJsonArray("custom_fields")) {
                    if (known.getAsJsonObject().get("id").equals(field.get("id"))) {
                        JsonObject shown = new JsonObject();
                        shown.add("id", field.get("id"));
                        shown.add("name", known.getAsJsonObject().get("name"));
                        shown.add("value", field.get("value"));
                        values.add(shown);
                    }
                }
            }
            issue.add("custom_fields", values);
        }
        if (given.has("uploads")) {
            for (JsonElement element : given.getAsJsonArray("uploads")) {
                JsonObject upload = element.getAsJsonObject();
                Upload file = uploads.remove(upload.get("token").getAsString());
                if (file == null) {
                    throw new IllegalArgumentException("unknown upload " + upload.get("token"));
                }
                long attachmentId = ++lastId;
                files.put(attachmentId, file.bytes());
                String name = upload.has("filename") ? upload.get("filename").getAsString() : "file";
                JsonObject attachment = new JsonObject();
                attachment.addProperty("id", attachmentId);
                attachment.addProperty("filename", name);
                attachment.addProperty("filesize", file.bytes().length);
                attachment.addProperty("content_url", String.format("https://%s%sattachments/download/%d/%s",
                        lastHost, PATH, attachmentId,
                        URLDecoder.decode(name, StandardCharsets.UTF_8).replace(" ", "%20")));
                issue.getAsJsonArray("attachments").add(attachment);
                change(issue, null, "attachment", null, details);
            }
        }
        issue.addProperty("updated_on", Instant.now().toString());
    }

    /** Sets issue[field] to value; lists the change (old and new shown as names) when it is one. */
    private static void change(JsonObject issue, String field, String name, JsonElement value, JsonArray details) {
        JsonElement old = field != null ? issue.get(field) : null;
        if (field != null) {
            issue.add(field, value);
        }
        if (details != null && !Objects.equals(shown(old), shown(value))) {
            JsonObject detail = new JsonObject();
            detail.addProperty("property", field != null ? "attr" : "attachment");
            detail.addProperty("name", name);
            detail.addProperty("old_value", shown(old));
            detail.addProperty("new_value", shown(value));
            details.add(detail);
        }
    }

    private static String shown(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            return value.getAsJsonObject().get("name").getAsString();
        }
        return value.getAsString();
    }

    private Answer attachments(String method, String[] parts) {
        if ("GET".equals(method) && parts.length >= 3 && "download".equals(parts[1])) {
            byte[] file = files.get(Long.parseLong(parts[2]));
            return file != null ? new Answer(200, "application/octet-stream", file) : notFound(method, "attachments");
        }
        long id = Long.parseLong(parts[1]);
        if ("DELETE".equals(method) && files.remove(id) != null) {
            issues.values().forEach(issue -> {
                JsonArray attachments = issue.getAsJsonArray("attachments");
                for (int i = attachments.size() - 1; i >= 0; i--) {
                    if (attachments.get(i).getAsJsonObject().get("id").getAsLong() == id) {
                        attachments.remove(i);
                    }
                }
            });
            return ok();
        }
        return notFound(method, "attachments/" + id);
    }

    /** The issues of the request's project (or the children of its parent_id) that pass its filters. */
    private List<JsonObject> select(JsonObject request, String host) {
        String projectName = request.has("project") && !request.get("project").isJsonNull() ? request.get("project").getAsString() : "";
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject issue : issues.values()) {
            JsonObject project = projects.get(issue.getAsJsonObject("project").get("id").getAsLong());
            if (!project(project, host).get("name").getAsString().equals(projectName)) {
                continue;
            }
            if (request.has("parent_id") && !Objects.equals(parentOf(issue), request.get("parent_id").getAsLong())) {
                continue;
            }
            boolean passes = true;
            if (request.has("filters") && request.get("filters").isJsonArray()) {
                for (JsonElement element : request.getAsJsonArray("filters")) {
                    String field = element.getAsJsonObject().get("field").getAsString();
                    String value = element.getAsJsonObject().get("value").getAsString();
                    if ("subject".equals(field)) {
                        passes &= issue.get("subject").getAsString().toLowerCase().contains(value.toLowerCase());
                    } else {
                        JsonElement ref = issue.get(field.replaceFirst("_id$", ""));
                        passes &= ref != null && ref.isJsonObject() && ref.getAsJsonObject().get("id").getAsString().equals(value);
                    }
                }
            }
            if (passes) {
                selected.add(issue);
            }
        }
        return selected;
    }

    private Answer issueList(JsonObject request, String host) {
        List<JsonObject> selected = select(request, host);
        String sort = request.has("sort") && !request.get("sort").isJsonNull() ? request.get("sort").getAsString() : "id";
        Comparator<JsonObject> order = Comparator.comparing(issue -> sortKey(issue, sort),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        if (request.has("direction") && "desc".equals(request.get("direction").getAsString())) {
            order = order.reversed();
        }
        selected.sort(order.thenComparingLong(issue -> issue.get("id").getAsLong()));
        long perPage = request.get("per_page").getAsLong();
        long page = request.get("page").getAsLong();
        boolean includeAll = request.get("include_all").getAsBoolean();
        JsonArray shown = new JsonArray();
        selected.stream().skip(perPage > 0 ? page * perPage : 0).limit(perPage > 0 ? perPage : Long.MAX_VALUE).forEach(issue -> {
            JsonObject copy = shownIssue(issue, host);
            if (!includeAll) {
                copy.remove("journals");
                copy.remove("attachments");
            }
            shown.add(copy);
        });
        JsonObject answer = wrap("issues", shown);
        answer.addProperty("total_count", selected.size());
        return Answer.json(200, answer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(JsonObject issue, String sort) {
        JsonElement value = issue.get("parent".equals(sort) ? "parent_issue_id" : sort);
        if (value == null && "assigned_to".equals(sort)) {
            value = issue.get("assigned_to_group");
        }
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            return "status".equals(sort) || "priority".equals(sort)
                    ? (Comparable) value.getAsJsonObject().get("id").getAsLong()
                    : value.getAsJsonObject().get("name").getAsString().toLowerCase();
        }
        return value.getAsJsonPrimitive().isNumber() ? (Comparable) value.getAsLong() : value.getAsString().toLowerCase();
    }

    /** The console command "issue <user> <priority id> <subject...>": a field user files an issue in every host project. */
    private synchronized String fileIssue(String[] words) {
        StubData.User user = words.length > 3 ? server.data.userByName(words[1]) : null;
        if (user == null) {
            return "usage: issue <user> <priority id> <subject...>";
        }
        seedIssues();
        JsonObject project = projects.values().stream().filter(p -> !p.has("name")).findFirst().orElseThrow();
        JsonObject given = new JsonObject();
        given.addProperty("project_id", project.get("id").getAsLong());
        given.addProperty("priority_id", Long.parseLong(words[2]));
        given.addProperty("subject", String.join(" ", List.of(words).subList(3, words.length)));
        Answer answer = issues("POST", new String[]{"issues"}, "", user.id, lastHost, "{\"issue\":" + given + "}");
        return new String(answer.body(), StandardCharsets.UTF_8);
    }
}
