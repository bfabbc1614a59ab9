/*
 * Fetches an attachment off the FX thread for a preview node chosen by the caller. Before each
 * start the caller sets the node and the url, and createTask copies both, so a later setter call
 * affects only the next run. For an ImageView the fetched bytes become its image. For any other
 * node except a WebView the bytes are decoded as UTF-8 into content, which getContent reads back.
 * A WebView is returned untouched, and the node is always the task's value.
 */
package norvivex.plugins.ofsV3.view.issue.editor.attach;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import norvivex.ftutils.FTUtils;
import norvivex.plugins.connection.ConnectionPlugin;

/**
 * Loads an attachment for its preview node in the background: an image into the ImageView, a text
 * into the content; a web page is loaded by its WebView itself. The value is the node to show.
 */
public class AttachPreloaderService extends Service<Node> {
    private StackPane previewHolder;
    private Node node;
    private String url;
    /**
     * Volatile because the task's thread writes it and the FX thread reads it after the service
     * succeeds.
     */
    private volatile String content;

    public StackPane getPreviewHolder() {
        return previewHolder;
    }

    public void setPreviewHolder(StackPane previewHolder) {
        this.previewHolder = previewHolder;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    @Override
    protected Task<Node> createTask() {
        Node target = node;
        String source = url;
        return new Task<>() {
            @Override
            protected Node call() throws Exception {
                if (target instanceof ImageView imageView) {
                    try (InputStream in = open(source)) {
                        imageView.setImage(new Image(in));
                    }
                } else if (!(target instanceof javafx.scene.web.WebView)) {
                    try (InputStream in = open(source)) {
                        content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                return target;
            }
        };
    }

    /** A local file, or the server's file with the Bearer token. */
    private static InputStream open(String source) throws Exception {
        // A "file:" prefix is stripped and the rest is opened as a local path, e.g.
        // "file:/tmp/a.txt" opens "/tmp/a.txt"; any other source is fetched with the shared HTTPS
        // client.
        if (source.startsWith("file:")) {
            return new java.io.FileInputStream(source.substring("file:".length()));
        }
        HttpGet get = new HttpGet(URI.create(source));
        get.setHeader("Authorization", String.format("Bearer %s", ConnectionPlugin.getConnectionService().getToken()));
        // The whole body is copied into memory before the response closes, so the returned stream
        // stays readable after the connection is released.
        try (CloseableHttpResponse response = FTUtils.getHttpsClient().execute(get)) {
            return new java.io.ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        }
    }
}
