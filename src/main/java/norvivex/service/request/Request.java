/*
 * Runs one REST call per object. execute hands send to the shared executor; send calls
 * onBeforeSend so the subclass can set body and headers, builds the Apache request and delivers it
 * through a single lazily built client whose TLS comes from NorvivexTls. The answer goes to
 * onResponseReceived while the response is still open, and any exception, from the network or from
 * a subclass handler, goes to onError with a message. When a TLS failure wraps an untrusted
 * certificate and the user confirms it, the request is rebuilt and sent once more.
 */
package norvivex.service.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;

/**
 * Base of the REST requests to the dispatcher and its services. {@link #execute()} sends the
 * request on a background thread with Apache HttpClient over the console's TLS context
 * ({@link NorvivexTls}): first {@link #onBeforeSend()} (set the body and headers), then
 * {@link #onResponseReceived(HttpResponse)} with the answer, or {@link #onError(String)} when the
 * request could not be made. A server certificate that is not trusted is offered to the user once.
 */
public abstract class Request {
    private static final Logger logger = LoggerFactory.getLogger(Request.class.getName());

    /**
     * Used for connecting, for reading the socket and for leasing a pooled connection: 30 s each.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * Shared by all requests and built on first use; volatile so the double-checked build in
     * client publishes it fully.
     */
    private static volatile CloseableHttpClient client;

    private final Method method;
    private final String url;
    private final String accessKey;
    /**
     * Extra headers in insertion order, set on the request after the Bearer token is considered.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String data;
    private HttpEntity entity;

    /** The request being sent (set by execute, before onBeforeSend returns to the send). */
    protected HttpUriRequest httpUriRequest;

    public Request(Method method, String url) {
        this(method, url, null);
    }

    /** accessKey, when not null, is sent as the Bearer token. */
    public Request(Method method, String url, String accessKey) {
        this.method = method;
        this.url = url;
        this.accessKey = accessKey;
    }

    /** Whether the request carries a Bearer token; a request to a service of its own (the recorder) has none. */
    public boolean authTokenIsNeed() {
        return accessKey != null;
    }

    protected abstract void onBeforeSend();

    protected abstract void onResponseReceived(HttpResponse httpResponse);

    protected abstract void onError(String errorMessage);

    /** The body (sent as UTF-8 JSON unless a Content-Type header says otherwise). */
    protected void setData(String data) {
        this.data = data;
    }

    /** A body that is not text (e.g. a file); sent instead of the data. */
    protected void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    protected void addHeaders(Map<String, String> extra) {
        headers.putAll(extra);
    }

    /**
     * Sends the request on the background pool, which the application drains when it stops. Once
     * the pool is shut down, a request made by a running one (the token removal after the
     * disconnect request) is sent on the calling thread.
     */
    public void execute() {
        try {
            // Callbacks therefore run on a pool thread rather than on the caller's thread, except
            // in the fallback below.
            Globals.EXECUTOR_SERVICE.execute(this::send);
        } catch (RejectedExecutionException stopping) {
            send();
        }
    }

    private void send() {
        try {
            // Runs once even when the request is retried, so the body and headers it sets must
            // still be usable by a second build.
            onBeforeSend();
            HttpRequestBase request = build();
            // Set before delivering so the subclass handler can see the request that produced the
            // answer.
            httpUriRequest = request;
            try {
                deliver(request);
            } catch (SSLException failure) {
                // Only a TLS failure caused by an untrusted certificate is retried, and only once,
                // after the user confirms pinning it; any other SSL failure, or a refusal, is
                // rethrown.
                TlsTrustException trust = TlsTrustException.unwrap(failure);
                if (trust == null || !NorvivexTls.confirmAndPin(trust)) {
                    throw failure;
                }
                HttpRequestBase again = build();
                httpUriRequest = again;
                deliver(again);
            }
        } catch (Exception failure) {
            logger.warn("{} {} failed: {}", method, url, failure.toString());
            // Falls back to toString when the exception has no message, so onError never receives
            // null from here.
            onError(failure.getMessage() != null ? failure.getMessage() : failure.toString());
        }
    }

    private void deliver(HttpRequestBase request) throws IOException {
        // Closing the response and consuming whatever the handler left unread returns the
        // connection to the pool.
        try (CloseableHttpResponse response = client().execute(request)) {
            onResponseReceived(response);
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    private HttpRequestBase build() {
        HttpRequestBase request;
        switch (method) {
            case POST -> request = new HttpPost(url);
            case PUT -> request = new HttpPut(url);
            case DELETE -> request = new HttpDelete(url);
            default -> request = new HttpGet(url);
        }
        // An Authorization header supplied through addHeaders replaces the Bearer token instead of
        // being sent beside it.
        if (accessKey != null && !headers.containsKey("Authorization")) {
            request.setHeader("Authorization", "Bearer " + accessKey);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        // An entity wins over string data; GET and DELETE requests send neither, since their
        // classes cannot hold a body.
        if (entity != null && request instanceof HttpEntityEnclosingRequestBase withBody) {
            withBody.setEntity(entity);
        } else if (data != null && request instanceof HttpEntityEnclosingRequestBase withBody) {
            // JSON in UTF-8 is the default type only for string data; a Content-Type set by the
            // caller is kept.
            if (!headers.containsKey("Content-Type")) {
                request.setHeader("Content-Type", "application/json;charset=utf-8");
            }
            withBody.setEntity(new StringEntity(data, StandardCharsets.UTF_8));
        }
        return request;
    }

    private static CloseableHttpClient client() {
        CloseableHttpClient local = client;
        if (local == null) {
            synchronized (Request.class) {
                local = client;
                if (local == null) {
                    RequestConfig config = RequestConfig.custom()
                            .setConnectTimeout(TIMEOUT_MS)
                            .setSocketTimeout(TIMEOUT_MS)
                            .setConnectionRequestTimeout(TIMEOUT_MS)
                            .build();
                    // The pool allows 16 connections per route and 64 in all; a request that waits
                    // longer than the timeout for one fails.
                    local = HttpClients.custom()
                            .setSSLSocketFactory(new SSLConnectionSocketFactory(NorvivexTls.context(), NorvivexTls.hostnameVerifier()))
                            .setDefaultRequestConfig(config)
                            .setMaxConnPerRoute(16)
                            .setMaxConnTotal(64)
                            .build();
                    client = local;
                }
            }
        }
        return local;
    }
}
