/*
 * Builds one request to a Redmine REST endpoint from state set through the setters, sends it, and
 * routes the outcome to caller-supplied callbacks. Each start() assembles the URL from the
 * manager's host, the command parameter, id placeholders and query parameters. It then executes
 * either a JSON request or a file upload through the inner request classes. A 2xx JSON response
 * goes to onSucceeded, while other status codes and send errors reach onFailed on the JavaFX
 * thread. setRequestMethod clears the per-request fields, so it has to be called before setting
 * ids, model, paging or filters.
 */
package norvivex.plugins.ofsV3.redmine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.EventHandler;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.ofsV3.redmine.bean.RedmineAbstractModel;
import norvivex.service.request.Method;
import norvivex.service.request.Request;
import norvivex.service.request.UploadFileRequest;

public class RedmineRESTService {
    private static final Logger logger = LoggerFactory.getLogger(RedmineRESTService.class.getName());

    private Consumer<Double> progressHandler;
    private Consumer<HttpResponse> onSucceeded;
    private Consumer<String> onFailed;
    private Method requestMethod;

    private RedmineManager.RedmineRESTCommand command;
    private String id1;
    private String id2;
    private RedmineAbstractModel model;

    private EventHandler<RedmineEvent> resultHandler;
    private EventHandler<RedmineEvent> tempHandler;
    private EventHandler<RedmineEvent> failureHandler;

    private URLPage urlPage;
    private RedmineManager.Include[] propertyInclude;
    private HashMap<RedmineManager.IssueProperty, String> propertyMap;
    private RedmineManager.Operation operation;
    /**
     * Set to true by setRequestMethod and turned false when building or sending throws, or when a
     * JSON request gets a non-2xx status.
     */
    private boolean okResult;
    private File file;
    private final RedmineManager redmineManager;

    public RedmineRESTService(RedmineManager redmineManager) {
        this.redmineManager = redmineManager;
    }

    /**
     * Replaces each regex match of findWhat inside sb in place with the literal replaceWith, so
     * special characters in findWhat act as regex syntax. The search resumes just after the
     * inserted text, so a replacement that itself matches is not rescanned. For example, "%ID1%"
     * with "42" turns "a/%ID1%/b/%ID1%" into "a/42/b/42".
     */
    public static void replaceAll(StringBuilder sb, String findWhat, String replaceWith) {
        Pattern pattern = Pattern.compile(findWhat);
        Matcher matcher = pattern.matcher(sb);
        for (int startIndex = 0; matcher.find(startIndex); ) {
            sb.replace(matcher.start(), matcher.end(), replaceWith);
            startIndex = matcher.start() + replaceWith.length();
        }
    }

    public Method getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(Method requestMethod) {
        // Besides setting the method, this resets every per-request field and sets okResult to
        // true; command, the result and failure handlers, and the success, failure and progress
        // callbacks keep their values.
        this.requestMethod = requestMethod;
        this.operation = null;
        this.urlPage = null;
        this.model = null;
        this.id1 = null;
        this.id2 = null;
        this.file = null;
        this.propertyMap = null;
        this.propertyInclude = null;
        this.okResult = true;
        this.tempHandler = null;
    }

    public RedmineManager.RedmineRESTCommand getCommand() {
        return command;
    }

    public void setCommand(RedmineManager.RedmineRESTCommand command) {
        this.command = command;
    }

    public void setId1(String id1) {
        this.id1 = id1;
    }

    public void setId1(long id1) {
        this.id1 = String.valueOf(id1);
    }

    public void setId2(String id2) {
        this.id2 = id2;
    }

    public void setId2(long id2) {
        this.id2 = String.valueOf(id2);
    }

    public void setModel(RedmineAbstractModel model) {
        this.model = model;
    }

    public EventHandler<RedmineEvent> getResultHandler() {
        return resultHandler;
    }

    public void setResultHandler(EventHandler<RedmineEvent> resultEventHandler) {
        this.resultHandler = resultEventHandler;
    }

    public EventHandler<RedmineEvent> getTempHandler() {
        return tempHandler;
    }

    public void setTempHandler(EventHandler<RedmineEvent> handler) {
        this.tempHandler = handler;
    }

    public void setOnSucceeded(Consumer<HttpResponse> handler) {
        onSucceeded = handler;
    }


    public EventHandler<RedmineEvent> getFailureHandler() {
        return failureHandler;
    }

    public void setFailureHandler(EventHandler<RedmineEvent> failureEventHandler) {
        this.failureHandler = failureEventHandler;
    }

    public void setUrlPage(URLPage urlPage) {
        this.urlPage = urlPage;
    }

    public void setPropertyInclude(RedmineManager.Include... propertyInclude) {
        this.propertyInclude = propertyInclude;
    }

    public void setPropertyMap(HashMap<RedmineManager.IssueProperty, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public RedmineManager.Operation getOperation() {
        return operation;
    }

    public void setOperation(RedmineManager.Operation operation) {
        this.operation = operation;
    }

    public boolean isOKResult() {
        return okResult;
    }

    public void setUploadFile(File file) {
        this.file = file;
    }

    public void setProgressHandler(Consumer<Double> progressHandler) {
        this.progressHandler = progressHandler;
    }

    /**
     * Reruns start with the currently set request state, resetting nothing.
     */
    public void restart() {
        this.start();
    }

    public void start() {

        try {
            // A null command fails here and ends in the catch below.
            StringBuilder urlStr = new StringBuilder(redmineManager.getRedmineHost()).append(command.getParameter());

            // Add ID
            if (this.id1 != null) {
                // With an %ID1% placeholder in the path every occurrence is replaced; otherwise
                // id1 becomes a new path segment, e.g. parameter P and id1 42 give host + P/42
                // before the .json suffix.
                if (urlStr.lastIndexOf("%ID1%") >= 0)
                    replaceAll(urlStr, "%ID1%", this.id1);
                else
                    urlStr.append('/').append(this.id1);
            }
            if (this.id2 != null) {
                // id2 is used only through its %ID2% placeholder and is dropped when the path has
                // none.
                if (urlStr.lastIndexOf("%ID2%") >= 0) replaceAll(urlStr, "%ID2%", this.id2);
            }

            urlStr.append(".json");
            // The first query parameter is joined with '?' and each later one with '&', whichever
            // of paging, includes or properties comes first.
            char divider = '?';
            if (this.urlPage != null) {
                urlStr.append(divider + this.urlPage.toString());
                divider = '&';
            }

            if (propertyInclude != null) {
                for (RedmineManager.Include item : propertyInclude) {
                    urlStr.append(divider).append("include=").append(item.getParameter());
                    divider = '&';
                }
            }

            if (propertyMap != null && propertyMap.size() > 0) {
                // Properties follow HashMap key order, which need not match the order they were
                // put in.
                for (RedmineManager.IssueProperty key : propertyMap.keySet()) {
                    urlStr.append(divider).append(key.getParameter()).append("=")
                            .append(propertyMap.get(key));
                    divider = '&';
                }
            }
            logger.info("REQUEST/" + getRequestMethod() + ": " + urlStr);
            final Request request;

            // The upload command sends the file set by setUploadFile; every other command uses the
            // JSON request with the chosen method.
            if (getCommand().equals(RedmineManager.RedmineRESTCommand.UPLOADS)) {
                request = new RedmineUploadFileRequest(urlStr.toString(), this.file,
                        ConnectionPlugin.getConnectionService().getToken());
            } else {
                request = new RedmineRequest(requestMethod,
                        urlStr.toString(), ConnectionPlugin.getConnectionService().getToken());
            }
            request.execute();
        } catch (Exception e) {
            logger.warn(e.toString());
            // Any exception while building or executing marks the result failed and sends
            // SERVICE_ERROR to resultHandler, not failureHandler, on the JavaFX thread if one is
            // set.
            this.okResult = false;
            Platform.runLater(
                    () -> {
                        if (resultHandler != null)
                            resultHandler.handle(new RedmineEvent(RedmineEvent.SERVICE_ERROR));
                    });
        }
    }

    public void setOnFailed(Consumer<String> handler) {
        onFailed = handler;
    }

    public class RedmineRequest extends Request {

        public RedmineRequest(Method method, String url, String token) {
            super(method, url, token);
        }

        @Override
        protected void onBeforeSend() {
            // Headers are built on every send, reading the bearer token from the connection
            // service at that moment.
            Map<String, String> defaultHeaders = new HashMap<>();
            defaultHeaders.put("Content-Type", "application/json;charset=utf-8");
            defaultHeaders.put("X-Requested-With", "XMLHttpRequest");
            defaultHeaders.put("Accept-Encoding", "gzip, deflate");
            defaultHeaders.put("Accept", "application/json");
            defaultHeaders.put("Authorization", String.format("Bearer %s", ConnectionPlugin.getConnectionService().getToken()));

            // A JSON body is attached only for POST or PUT with a model set; other methods, or no
            // model, send no body.
            if ((RedmineRESTService.this.getRequestMethod().equals(Method.POST)
                    || RedmineRESTService.this.getRequestMethod().equals(Method.PUT))
                    && RedmineRESTService.this.model != null) {
                String json = RedmineManager.gson.toJson(RedmineRESTService.this.model);
                this.setData(json);
            }

            this.addHeaders(defaultHeaders);
        }

        @Override
        protected void onResponseReceived(HttpResponse httpResponse) {
            // A null response or missing status line counts as status 0 and takes the failure
            // branch.
            int statusCode = (httpResponse != null && httpResponse.getStatusLine() != null) ? httpResponse.getStatusLine().getStatusCode() : 0;
            if (statusCode >= 200 && statusCode < 300) {
                // onSucceeded is called directly, not through Platform.runLater, and must be set
                // before start.
                RedmineRESTService.this.onSucceeded.accept(httpResponse);
            } else {
                RedmineRESTService.this.okResult = false;
                logger.warn("Redmine request failed: HTTP {} {} {}", statusCode, RedmineRESTService.this.requestMethod, httpUriRequest.getURI());
                // A non-2xx status, e.g. 404, marks the result failed, is logged and is passed to
                // onError with status, method and URI.
                onError(String.format("HTTP %d: %s %s", statusCode, RedmineRESTService.this.requestMethod, httpUriRequest.getURI()));
            }
        }

        @Override
        protected void onError(String errorMessage) {
            // onFailed receives a message rebuilt from method and URI on the JavaFX thread; the
            // errorMessage argument is not included.
            Platform.runLater(() -> RedmineRESTService.this.onFailed.accept(String.format("Request error: %s %s", RedmineRESTService.this.requestMethod, httpUriRequest.getURI())));
        }
    }

    public class RedmineUploadFileRequest extends UploadFileRequest {

        public RedmineUploadFileRequest(String url, File file, String token) {
            super(url, file, token);
        }

        @Override
        protected void onResponseReceived(HttpResponse httpResponse) {
            // Upload responses reach onSucceeded whatever their status code, and okResult stays
            // unchanged.
            RedmineRESTService.this.onSucceeded.accept(httpResponse);
        }

        @Override
        protected void onError(String errorMessage) {
            Platform.runLater(() -> RedmineRESTService.this.onFailed.accept(String.format("Request error: %s %s", RedmineRESTService.this.requestMethod, httpUriRequest.getURI())));
        }
    }
}
