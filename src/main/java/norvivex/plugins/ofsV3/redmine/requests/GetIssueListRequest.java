/*
 * Builds a POST request for one page of a project's issues, optionally sorted and filtered, or for
 * all children of one issue. Every constructor chains into the full one, which fixes the URL and
 * token and fills the body map. onBeforeSend turns the map into JSON. onResponseReceived parses
 * the issue list, stores the total count in RedmineManager, then gives the issues to the success
 * callback. Non-200 answers and parse failures reach the failure callback through onError.
 */
package norvivex.plugins.ofsV3.redmine.requests;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.IssueFilterObject;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * POST api/emc/issue_list.json: one page of the issues of a project, sorted and filtered, or the
 * children of an issue. Body {"project", "page", "per_page", "include_all", "sort", "direction",
 * "filters": [{"field", "value"}], "parent_id"}; answer {"issues": [..], "total_count"}.
 */
public class GetIssueListRequest extends Request {
    /**
     * Package-visible so the count request serializes its body with the same instance.
     */
    static final Gson gson = new Gson();

    private final Map<String, Object> body = new LinkedHashMap<>();
    private Consumer<List<RedmineIssue>> successCallback;
    private Consumer<String> failureCallback;

    /**
     * Unsorted and unfiltered: sort, direction and filters go into the body as null.
     */
    public GetIssueListRequest(String project, long page, long perPage, boolean includeAll) {
        this(project, null, null, null, page, perPage, includeAll);
    }

    public GetIssueListRequest(String project, String sortProperty, String direction, long page, long perPage,
                               boolean includeAll) {
        this(project, sortProperty, direction, null, page, perPage, includeAll);
    }

    public GetIssueListRequest(String project, String sortProperty, String direction, List<IssueFilterObject> filters,
                               long page, long perPage, boolean includeAll) {
        super(Method.POST, RedmineManager.getInstance().getRedmineHost() + "api/emc/issue_list.json",
                ConnectionPlugin.getConnectionService().getToken());
        body.put("project", project);
        // Keys go in a fixed order, so the JSON always has the same layout; parent_id, when
        // present, is added last.
        body.put("page", page);
        body.put("per_page", perPage);
        body.put("include_all", includeAll);
        body.put("sort", sortProperty);
        body.put("direction", direction);
        body.put("filters", filters);
    }

    /**
     * Child listing: page and per_page are 0 and include_all is true, then parent_id is appended
     * after the keys the chained constructor wrote.
     */
    public GetIssueListRequest(String project, long parentId) {
        this(project, 0, 0, true);
        body.put("parent_id", parentId);
    }

    public void setSuccessCallback(Consumer<List<RedmineIssue>> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
        setData(gson.toJson(body));
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {
            int status = httpResponse.getStatusLine().getStatusCode();
            String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            if (status != 200) {
                onError("HTTP " + status + ": " + json);
                return;
            }
            RedmineIssue.RedmineIssueList list = gson.fromJson(json, RedmineIssue.RedmineIssueList.class);
            // Every successful answer overwrites the manager's issue count before the callback
            // runs, a children request included.
            RedmineManager.getInstance().setIssueCount(list.getTotalCount());
            if (successCallback != null) {
                // A missing issues array becomes an empty immutable list, so the callback never
                // receives null. Neither list can grow.
                successCallback.accept(list.getIssues() != null ? Arrays.asList(list.getIssues()) : List.of());
            }
        } catch (Exception failure) {
            onError(failure.toString());
        }
    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.accept(errorMessage);
        }
    }
}
