/*
 * Builds a POST request that counts a project's issues matching the filters; the host URL and the
 * connection token are read once, when the request is constructed. The body map is turned into
 * JSON only in onBeforeSend. onResponseReceived checks the status, parses the count and hands it
 * to the success callback. Every failure path ends in onError, which forwards the message to the
 * failure callback. Set both callbacks before sending, because a callback left unset drops its
 * result without notice.
 */
package norvivex.plugins.ofsV3.redmine.requests;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonParser;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.IssueFilterObject;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * POST api/emc/issue_count.json: the number of issues of a project that pass the filters. Body
 * {"project", "filters": [{"field", "value"}]}; answer {"count"}.
 */
public class GetIssueCountRequest extends Request {
    /**
     * A LinkedHashMap keeps insertion order, so the JSON lists project before filters.
     */
    private final Map<String, Object> body = new LinkedHashMap<>();
    private Consumer<Long> successCallback;
    private Consumer<String> failureCallback;

    public GetIssueCountRequest(String project) {
        // Counts all issues of the project by passing null as the filter list.
        this(project, null);
    }

    public GetIssueCountRequest(String project, List<IssueFilterObject> filters) {
        super(Method.POST, RedmineManager.getInstance().getRedmineHost() + "api/emc/issue_count.json",
                ConnectionPlugin.getConnectionService().getToken());
        body.put("project", project);
        body.put("filters", filters);
    }

    public void setSuccessCallback(Consumer<Long> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
        // Uses the Gson instance shared with the list request, serializing the body at send time
        // instead of in the constructor.
        setData(GetIssueListRequest.gson.toJson(body));
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {
            int status = httpResponse.getStatusLine().getStatusCode();
            String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            // A status other than 200 is reported with the raw body, for example "HTTP 404: ...",
            // and no count is parsed.
            if (status != 200) {
                onError("HTTP " + status + ": " + json);
                return;
            }
            // Throws if the answer is not an object or has no count. The catch turns that, like a
            // failed body read, into onError with the exception text.
            long count = JsonParser.parseString(json).getAsJsonObject().get("count").getAsLong();
            if (successCallback != null) {
                successCallback.accept(count);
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
