/*
 * Opens a preview of one attachment, choosing how by its file extension. loadAndShow builds a URI:
 * a file: URI for entries that exist only locally, or else the https content URL. Known extensions
 * get a new node of the mapped class and a preview window with a loading placeholder, and
 * AttachPreloaderService is restarted. When the service succeeds, the handler set up in the
 * constructor puts the result in the holder and loads the URL into a WebView or sets a TextArea's
 * text. Other extensions are downloaded to a temp file and opened with the desktop's default
 * application.
 */
package norvivex.plugins.ofsV3.view.issue.editor.attach;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.UrlUtils;
import norvivex.dc.component.PreloaderToolPane;
import norvivex.dc.window.WindowController;
import norvivex.kotlin.ColorUtilsKt;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.service.request.DownloadFileRequest;

public class AttachmentPreviewBootstrap {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentPreviewBootstrap.class.getName());

    /**
     * Maps lowercase extensions to the node class built for them.
     */
    private final HashMap<String, Class<?>> knownExtensions;
    private final AttachPreloaderService attachPreloaderService;

    public AttachmentPreviewBootstrap() {
        this.knownExtensions = getKnownExtensions();
        this.attachPreloaderService = new AttachPreloaderService();
        this.attachPreloaderService.setOnSucceeded(event -> {
            AttachPreloaderService aps = ((AttachPreloaderService) event.getSource());

            StackPane stackPane = aps.getPreviewHolder();

            // The placeholder is cleared first, and the service's value is added only when it is
            // not null.
            stackPane.getChildren().clear();
            if (event.getSource().getValue() != null) {
                stackPane.getChildren().add((Node) event.getSource().getValue());
            }

            // A WebView loads the URL itself, while a TextArea gets the content the service
            // fetched.
            if (aps.getNode() instanceof WebView) {
                WebView webView = (WebView) aps.getNode();
                webView.getEngine().load(aps.getUrl());
            } else if (aps.getNode() instanceof TextArea) {
                ((TextArea) aps.getNode()).setText(aps.getContent());
            }
        });
    }

    public void loadAndShow(RedmineAttachments redmineAttachments, Tab tab, RedmineIssue issue) {

        String uri;
        // An entry with no content URL but a source file is one not yet uploaded, so it is read
        // from disk.
        if (redmineAttachments != null && redmineAttachments.getContentUrl() == null
                && redmineAttachments.getSourceFile() != null) {
            uri = "file:".concat(redmineAttachments.getSourceFile().getAbsolutePath());
        } else if (redmineAttachments != null && redmineAttachments.getContentUrl() != null) {
            uri = UrlUtils.encodeUrlLastPart(redmineAttachments.getContentUrl());
            if (uri.regionMatches(true, 0, "http://", 0, 7)) {
                uri = uri.replaceFirst("(?i)^http://", "https://");
            }
        } else {
            logger.warn("Unknown file descriptor: " + redmineAttachments);
            return;
        }

        // A URI with no dot opens nothing and logs nothing.
        int lastPoint = uri.lastIndexOf(".");
        if (lastPoint != -1) {
            String keyExt = uri.substring(lastPoint + 1);
            // Any query string is cut off and the extension lowercased, e.g. "a.PNG?x=1" gives
            // "png".
            keyExt = keyExt.contains("?") ? keyExt.substring(0, keyExt.indexOf("?")) : keyExt;

            if (knownExtensions.containsKey(keyExt.toLowerCase(Locale.ROOT))) {
                try {
                    Class<?> clazz = knownExtensions.get(keyExt.toLowerCase(Locale.ROOT));
                    // Built through the class's no-argument constructor.
                    Node node = (Node) clazz.newInstance();
                    PreloaderToolPane previewHolder = new PreloaderToolPane(80, ColorUtilsKt.getColorSecondary4(), "iconFileFileDownload");

                    StackPane stackPane = new StackPane(previewHolder);

                    String title = redmineAttachments.getFilename();
                    if (issue != null && issue.getId() != null) {
                        String issueNum = OfsV3Plugin.getResourceByName("issue_num", issue.getId());
                        title = String.format("%s: %s", issueNum, redmineAttachments.getFilename());
                    }

                    // Local-only entries have no id, so 0 is used in the window id.
                    long attachmentId = redmineAttachments.getId() != null ?
                            redmineAttachments.getId() : 0;

                    // The window opens first with the placeholder and is filled when the service
                    // succeeds.
                    openWindow(tab, stackPane, title, attachmentId);

                    logger.info("..... start service to load file: " + uri);

                    attachPreloaderService.setPreviewHolder(stackPane);
                    attachPreloaderService.setNode(node);
                    attachPreloaderService.setUrl(uri);
                    // restart cancels any load still running on this service before starting the
                    // new one.
                    attachPreloaderService.restart();
                } catch (Exception e) {
                    logger.warn(e.toString());
                }
            } else {
                try {
                    // The temp file name is a random UUID followed by the attachment's filename,
                    // so the extension is kept for the desktop to pick an application.
                    File tempFile = File.createTempFile(UUID.randomUUID().toString(), redmineAttachments.getFilename());
                    DownloadFileRequest request = new DownloadFileRequest(uri, tempFile.getAbsolutePath(),
                            ConnectionPlugin.getConnectionService().getToken());
                    // The file is opened only on success, and failure is ignored.
                    request.setSuccessCallback((c, s) -> {
                        try {
                            Desktop.getDesktop().open(tempFile);
                        } catch (IOException e) {
                            logger.error(e.getMessage());
                        }
                    });
                    request.setFailureCallback(() -> {
                    });
                    request.execute();
                } catch (Exception e) {
                    logger.warn(e.toString());
                }
            }
        }
    }

    private void openWindow(Tab tab, Node content, String title, long attachmentId) {

        // The id joins a fixed prefix, the tab's string form, the title and the attachment id, so
        // the same combination reuses one window.
        String windowId = String.format("%s%s%s%d", "attachment_preview", tab, title, attachmentId);
        WindowController controller = Globals.WINDOWS_MANAGER.getWindowById(windowId);

        if (controller == null) {
            controller = AttachmentPreviewWindowController.build(windowId, title);
            Globals.WINDOWS_MANAGER.show(controller);
        } else {
            // An existing window is retitled and focused, and in both cases its content is
            // replaced.
            controller.getWindow().setTitle(title);
            controller.getWindow().requestFocus();
        }

        controller.getWindow().setContent(content);
    }

    private HashMap<String, Class<?>> getKnownExtensions() {
        HashMap<String, Class<?>> knownExtensions = new HashMap<>();

        knownExtensions.put("jpg", ImageView.class);
        knownExtensions.put("jpeg", ImageView.class);
        knownExtensions.put("gif", ImageView.class);
        knownExtensions.put("bmp", ImageView.class);
        knownExtensions.put("png", ImageView.class);

        knownExtensions.put("html", WebView.class);
        knownExtensions.put("htm", WebView.class);

        knownExtensions.put("json", TextArea.class);
        knownExtensions.put("txt", TextArea.class);
        knownExtensions.put("log", TextArea.class);
        knownExtensions.put("ini", TextArea.class);
        knownExtensions.put("info", TextArea.class);

        return knownExtensions;
    }

}
