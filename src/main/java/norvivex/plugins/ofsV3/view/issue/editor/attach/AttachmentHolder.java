/*
 * A panel that lists an issue's attachments and lets the user add, delete, download and preview
 * them. setIssue fills the list from the issue, and Add uploads a chosen file through
 * RedmineManager. A successful upload appends the returned entry with no id, and
 * getDataFieldsValueMap later hands only those id-less entries back as "uploads". One shared
 * action handler serves all four buttons and then refreshes Download, which is enabled only for a
 * selected entry that already has an id. uploadingFilesCount tracks uploads still in flight for
 * callers of getUploadingFilesCount.
 */
package norvivex.plugins.ofsV3.view.issue.editor.attach;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.UrlUtils;
import norvivex.dc.component.button.ToolButton;
import norvivex.ftutils.FTUtils;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.RedmineEvent;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.plugins.ofsV3.view.issue.editor.IIssueHolder;
import norvivex.plugins.ofsV3.view.issue.editor.OFSIssueView;

public class AttachmentHolder extends VBox implements IIssueHolder {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentHolder.class.getName());

    /**
     * Kept so the preview window can put the issue number in its title; setIssue with null leaves
     * the previous value's list shown.
     */
    private RedmineIssue issue;
    private final OFSIssueView issueView;

    private ListView<RedmineAttachments> uiFileList;
    private ToolButton uiAdd;
    private ToolButton uiDelete;
    private ToolButton uiDownload;
    private ToolButton uiPreview;
    private ProgressBar uiProgress;

    /**
     * Incremented before each upload starts and decremented in its completion callback whatever
     * the event type, so a nonzero value means uploads are still pending.
     */
    private int uploadingFilesCount = 0;

    /**
     * Chooses the action by comparing the event target with each button, then always refreshes the
     * Download button, because a delete or other action may have changed the selection.
     */
    private final EventHandler<ActionEvent> buttonHandler = event -> {

        if (event.getTarget().equals(uiAdd)) {

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(OfsV3Plugin.getResourceByName("select_file_to_upload"));
            File file = fileChooser.showOpenDialog(getScene().getWindow());

            if (file != null) {

                // Rejected files return before any UI change or counter increment, so the counter
                // stays balanced.
                if (!FTUtils.allowBeUploaded(file)) {
                    return;
                }

                // Add stays disabled until the completion callback, so this panel runs one upload
                // at a time.
                uiAdd.setDisable(true);
                uiProgress.setVisible(true);
                uiProgress.setMinHeight(10);
                uiProgress.setMaxWidth(Double.MAX_VALUE);

                uploadingFilesCount++;

                RedmineManager.getInstance().uploadFile(file,
                        progress -> {
                            if (uiProgress.getProgress() != progress) {
                                // Progress is rounded to two places before display, e.g. 0.4567
                                // becomes 0.46.
                                uiProgress.setProgress(round(progress, 2));
                            }
                        },
                        eventHandler -> {
                            if (eventHandler.getEventType().equals(RedmineEvent.OK_RESULT)) {

                                RedmineAttachments.RedmineUploadSingle rus = (RedmineAttachments.RedmineUploadSingle) eventHandler.getResult();

                                // Server errors are joined into one notification and the file is
                                // not added to the list.
                                if (rus.getErrors() != null) {
                                    Globals.NOTIFICATION_MANAGER.error(StringUtils.join(rus.getErrors()));
                                } else {
                                    // The upload result gets its name, size and source file from
                                    // the local file; with no content URL yet, the source file
                                    // lets a preview open it locally.
                                    RedmineAttachments ra = rus.getUpload();
                                    ra.setFilename(file.getName());
                                    ra.setFilesize(file.length());
                                    ra.setSourceFile(file);
                                    uiFileList.getItems().add(ra);
                                }

                                // Both branches restore the Add button and reset and hide the
                                // progress bar.
                                uiAdd.setDisable(false);
                                uiProgress.setProgress(0);
                                uiProgress.setVisible(false);
                            } else {
                                uiAdd.setDisable(false);
                                uiProgress.setProgress(0);
                                uiProgress.setVisible(false);
                            }
                            uploadingFilesCount--;
                        });
            }
        } else if (event.getTarget().equals(uiDelete)) {

            RedmineAttachments ra = uiFileList.getSelectionModel().getSelectedItem();
            logger.info("Delete file: " + (ra.getId() == null ? "new file" : ra.getId()));
            // An entry without an id exists only in this list, so removing it is enough, and it is
            // then no longer returned as an upload.
            if (ra.getId() == null) {
                uiFileList.getItems().remove(ra);
            } else {
                // Existing attachments are deleted on the server, and the entry is removed at once
                // without waiting for the result, which is only logged.
                RedmineManager.getInstance().deleteAttachments(ra.getId(), handler -> {
                    logger.info(String.format("%s", handler.getResult()));
                });
                uiFileList.getItems().remove(ra);
            }

        } else if (event.getTarget().equals(uiDownload)) {

            RedmineAttachments ra = uiFileList.getSelectionModel().getSelectedItem();

            try {
                // The last part of the content URL is encoded and plain http is switched to https
                // before the request.
                String uri = UrlUtils.encodeUrlLastPart(ra.getContentUrl());
                if (uri.startsWith("http://")) {
                    uri = uri.replaceFirst("http://", "https://");
                }

                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(OfsV3Plugin.getResourceByName("save_file"));
                fileChooser.setInitialFileName(ra.getFilename());
                File file = fileChooser.showSaveDialog(null);

                if (file != null) {

                    CloseableHttpClient httpClient = FTUtils.getHttpsClient();
                    HttpGet httpGet = new HttpGet(uri);
                    // The request carries the connection service's token as a Bearer authorization
                    // header.
                    httpGet.setHeader("Authorization", String.format("Bearer %s", ConnectionPlugin.getConnectionService().getToken()));

                    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                        int status = response.getStatusLine().getStatusCode();
                        // Only status 200 writes the chosen file; any other status writes nothing
                        // and reports nothing.
                        if (status == 200) {
                            OutputStream outputStream = new FileOutputStream(file);
                            // The body is copied in 2048-byte chunks until read returns -1, and
                            // then any remaining entity content is consumed.
                            byte[] bytes = new byte[2048];
                            int length;
                            while ((length = response.getEntity().getContent().read(bytes)) != -1) {
                                outputStream.write(bytes, 0, length);
                            }
                            outputStream.close();
                            EntityUtils.consume(response.getEntity());
                        }
                    } catch (Exception exception) {
                        // Failures are only logged, with no message to the user.
                        logger.error(ExceptionUtils.buildStackTrace(exception));
                    }
                }
            } catch (Exception e) {
                logger.warn(e.toString());
            }

        } else if (event.getTarget().equals(uiPreview)) {
            showAttachmentPreview();
        }

        updateDownloadButton();
    };

    public AttachmentHolder(OFSIssueView issueView) {

        this.issueView = issueView;
        getStyleClass().addAll("backgroundBox", "attachment-holder");

        uiFileList = new ListView<>();
        // A single click refreshes the Download state, and a double click opens the preview of the
        // selected entry.
        uiFileList.setOnMouseClicked(event -> {
            updateDownloadButton();
            if (event.getClickCount() == 2) {
                showAttachmentPreview();
            }
        });
        uiAdd = new ToolButton(OfsV3Plugin.getResourceByName("add"), buttonHandler);
        uiDelete = new ToolButton(OfsV3Plugin.getResourceByName("delete"), buttonHandler);
        uiDelete.setDisable(true);
        uiDownload = new ToolButton(OfsV3Plugin.getResourceByName("download"), buttonHandler);
        uiDownload.setDisable(true);
        uiPreview = new ToolButton(OfsV3Plugin.getResourceByName("preview"), buttonHandler);

        HBox buttonsBox = new HBox(5, uiAdd, uiDelete, uiDownload, uiPreview);

        uiProgress = new ProgressBar();
        uiProgress.setVisible(false);
        uiProgress.setProgress(0);

        getChildren().addAll(new Label(OfsV3Plugin.getResourceByName("attachments")), uiFileList, uiProgress, buttonsBox);

        // Delete and Preview follow the selection through a binding, while Download is set by hand
        // in updateDownloadButton because it also needs an id.
        BooleanBinding fileSelectedBinding = uiFileList.getSelectionModel().selectedItemProperty().isNull();

        uiDelete.disableProperty().bind(fileSelectedBinding);
        uiPreview.disableProperty().bind(fileSelectedBinding);
    }

    /**
     * Builds a BigDecimal from the exact binary value of the double and rounds HALF_UP, so
     * round(0.125, 2) gives 0.13; negative places throw IllegalArgumentException.
     */
    public double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    @Override
    public void setIssue(RedmineIssue issue) {
        this.issue = issue;
        if (issue != null) {
            ObservableList<RedmineAttachments> items;
            // A null attachment list gives an empty list, and otherwise the attachments are copied
            // into a new observable list that the UI then edits.
            if (issue.getAttachments() == null) {
                items = FXCollections.observableArrayList();
            } else {
                items = FXCollections.observableArrayList(issue.getAttachments());
            }
            uiFileList.setItems(items);
        }
    }

    @SuppressWarnings("all")
    @Override
    public HashMap<String, Object> getDataFieldsValueMap() {
        // Entries already on the server are left out, and the array is empty when nothing new was
        // added.
        List<RedmineAttachments> uploadList = new ArrayList<>();

        // attachments without an id are new uploads
        for (RedmineAttachments ra : uiFileList.getItems()) {
            if (ra.getId() == null) {
                uploadList.add(ra);
            }
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("uploads", uploadList.toArray(new RedmineAttachments[0]));

        return data;
    }

    public int getUploadingFilesCount() {
        return uploadingFilesCount;
    }

    private void updateDownloadButton() {
        // Disabled when nothing is selected or the selection has no id, since a local-only entry
        // has no server URL to download.
        boolean disabled = uiFileList.getSelectionModel().getSelectedItem() == null
                || uiFileList.getSelectionModel().getSelectedItem().getId() == null;

        uiDownload.setDisable(disabled);
    }

    private void showAttachmentPreview() {
        // Null when nothing is selected; loadAndShow then logs a warning and returns.
        RedmineAttachments redmineAttachments = uiFileList.getSelectionModel().getSelectedItem();

        @SuppressWarnings("all")
        Tab tab = (Tab) issueView.getView().getUiTabHolder().getSelectionModel().getSelectedItem();

        // A new bootstrap for each preview gives each one its own loading service.
        AttachmentPreviewBootstrap attachmentPreviewBootstrap = new AttachmentPreviewBootstrap();
        attachmentPreviewBootstrap.loadAndShow(redmineAttachments, tab, issue);
    }
}
