/*
 * Builds a scrolling form for one issue from the host's trackers, statuses, priorities and custom
 * fields and the view's user list. editedIssue is the issue being changed, and is null for a new
 * or copied one. updateIssueViewByIssue fills the form, and for an existing issue updateIssueView
 * then reloads it from the server and refreshes history, attachments and children when the answer
 * arrives. The assignee is either a user or a team: picking a user with a nonzero id clears the
 * team, and assigning a team clears the user. Call validate first; buildIssue parses the numbers
 * and reads the three combo boxes without checks.
 */
package norvivex.plugins.ofsV3.view.issue.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.model.User;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments;
import norvivex.plugins.ofsV3.redmine.bean.RedmineCustomField;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroup;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssuePriority;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssueStatus;
import norvivex.plugins.ofsV3.redmine.bean.RedmineJournal;
import norvivex.plugins.ofsV3.redmine.bean.RedmineTracker;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;
import norvivex.plugins.ofsV3.view.issue.editor.attach.AttachmentHolder;
import norvivex.plugins.ofsV3.view.issue.editor.journal.JournalCellView;

/**
 * The editor of one issue in its tab: subject, description, tracker, status, priority, assignee
 * (dispatcher or team), done ratio, parent, custom fields, the children, the history and the
 * attachments. A new issue (no edited issue) is created on save, an edited one is updated.
 */
public class OFSIssueView extends ScrollPane {
    private final OfsV3PluginView view;
    /**
     * Null while creating or copying. After each reload it holds the server's copy, and its id
     * drives the children list and the add-child button.
     */
    private RedmineIssue editedIssue;

    private final TextField uiSubject = new TextField();
    private final TextArea uiDescription = new TextArea();
    private final ComboBox<RedmineTracker> uiTracker = new ComboBox<>();
    private final ComboBox<RedmineIssueStatus> uiStatus = new ComboBox<>();
    private final ComboBox<RedmineIssuePriority> uiPriority = new ComboBox<>();
    private final ComboBox<User> uiAssignee = new ComboBox<>();
    private final Label uiTeam = new Label();
    /**
     * Starts at 0 so a new issue passes the done-ratio check.
     */
    private final TextField uiDone = new TextField("0");
    private final TextField uiParent = new TextField();
    /**
     * Keyed by custom field id in the host's field order, so buildIssue sends every host field,
     * empty text included.
     */
    private final Map<Long, TextField> uiCustomFields = new LinkedHashMap<>();
    private final ListView<RedmineIssue> uiChildren = new ListView<>();
    private final ListView<RedmineJournal> uiJournals = new ListView<>();
    private final AttachmentHolder attachmentHolder;
    /**
     * The team assignee; when it is set, buildIssue sends a group id instead of a user id.
     */
    private RedmineGroup assignedGroup;

    public OFSIssueView(OfsV3PluginView view, Long parentIssueId) {
        this.view = view;
        RedmineManager manager = RedmineManager.getInstance();
        // The boxes use whatever lists the manager returns, so their items follow those lists.
        uiTracker.setItems(manager.getHostTrackers());
        uiStatus.setItems(manager.getHostIssueStatus());
        uiPriority.setItems(manager.getHostIssuePriority());
        uiAssignee.setItems(view.getUserList());
        // Only turns users into names. The box is not editable, so typed text is never converted
        // back.
        uiAssignee.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(User user) {
                return user != null ? user.getName() : "";
            }

            @Override
            public User fromString(String name) {
                return null;
            }
        });
        uiAssignee.setOnAction(e -> {
            // A user id of 0 counts as no dispatcher and keeps the team; any other user replaces
            // it.
            if (uiAssignee.getValue() != null && uiAssignee.getValue().getId() != 0) {
                assignGroup(null);
            }
        });
        uiDescription.setPrefRowCount(5);
        // A given parent id prefills the parent field, which is how the add-child button starts a
        // child.
        if (parentIssueId != null) {
            uiParent.setText(String.valueOf(parentIssueId));
        }
        uiChildren.setPrefHeight(90);
        uiChildren.setOnMouseClicked(e -> {
            RedmineIssue child = uiChildren.getSelectionModel().getSelectedItem();
            if (e.getClickCount() == 2 && child != null) {
                view.openNewIssueTab(child, null);
            }
        });
        Button uiAddChild = new Button(OfsV3Plugin.getResourceByName("add_child"));
        uiAddChild.setOnAction(e -> {
            // Adding a child needs a saved issue; on a new or copied one the button does nothing.
            if (editedIssue != null) {
                view.openNewIssueTab(null, editedIssue.getId());
            }
        });
        // Each history entry is drawn by JournalCellView.
        uiJournals.setCellFactory(list -> new JournalCellView());
        uiJournals.setPrefHeight(150);
        attachmentHolder = new AttachmentHolder(this);

        GridPane form = new GridPane();
        form.setHgap(8);
        form.setVgap(6);
        form.setPadding(new Insets(10));
        // The row counter lets any number of custom field rows fit between parent and children.
        // The attachment holder goes, without a label, in column 1 of the row after history.
        int row = 0;
        form.addRow(row++, label("column_subject"), uiSubject);
        form.addRow(row++, label("description"), uiDescription);
        form.addRow(row++, label("column_tracker"), uiTracker);
        form.addRow(row++, label("column_status"), uiStatus);
        form.addRow(row++, label("column_priority"), uiPriority);
        form.addRow(row++, label("column_assigned_to"), new HBox(8, uiAssignee, uiTeam));
        form.addRow(row++, label("column_done_ratio"), uiDone);
        form.addRow(row++, label("column_parent"), uiParent);
        for (RedmineCustomField field : manager.getHostCustomFields()) {
            TextField value = new TextField();
            uiCustomFields.put(field.getId(), value);
            form.addRow(row++, new Label(field.getName()), value);
        }
        form.addRow(row++, label("children"), new VBox(4, uiChildren, uiAddChild));
        form.addRow(row++, label("history"), uiJournals);
        form.add(attachmentHolder, 1, row);
        setContent(form);
        setFitToWidth(true);
    }

    private static Label label(String key) {
        return new Label(OfsV3Plugin.getResourceByName(key));
    }

    public OfsV3PluginView getView() {
        return view;
    }

    public RedmineIssue getEditedIssue() {
        return editedIssue;
    }

    public int getUploadingFilesCount() {
        return attachmentHolder.getUploadingFilesCount();
    }

    /**
     * Shows the issue: to edit it, or (copy) as a new issue with its values; null is a new issue with
     * the first tracker, status and priority. An assignee given is preset.
     */
    public void updateIssueViewByIssue(RedmineIssue issue, boolean copy, User assignee) {
        RedmineManager manager = RedmineManager.getInstance();
        // New issue: only the three boxes move to their first items and attachments get an empty
        // issue; other fields keep their current content.
        if (issue == null) {
            editedIssue = null;
            uiTracker.getSelectionModel().selectFirst();
            uiStatus.getSelectionModel().selectFirst();
            uiPriority.getSelectionModel().selectFirst();
            attachmentHolder.setIssue(new RedmineIssue());
        } else {
            // A copy takes the source's values but is saved as new, so its history, children and
            // attachments are cleared rather than reloaded.
            editedIssue = copy ? null : issue;
            fill(issue);
            if (copy) {
                attachmentHolder.setIssue(new RedmineIssue());
                uiJournals.getItems().clear();
                uiChildren.getItems().clear();
            } else {
                // The form shows the given values at once, and the reload replaces them when the
                // server answers.
                updateIssueView(issue.getId());
            }
        }
        // Applied last so it wins over the assignee filled from the issue.
        if (assignee != null) {
            uiAssignee.setValue(assignee);
        }
    }

    private void fill(RedmineIssue issue) {
        RedmineManager manager = RedmineManager.getInstance();
        uiSubject.setText(issue.getSubject());
        uiDescription.setText(issue.getDescription());
        // Server ids are mapped to the host's own objects so the box finds the same instance among
        // its items; an id the host does not know clears the box.
        select(uiTracker, issue.getTracker() != null ? manager.getHostTrackersMap().get(issue.getTracker().getId()) : null);
        select(uiStatus, issue.getStatus() != null ? manager.getHostIssueStatusMap().get(issue.getStatus().getId()) : null);
        select(uiPriority, issue.getPriority() != null ? manager.getHostIssuePriorityMap().get(issue.getPriority().getId()) : null);
        Long assigneeId = issue.getAssignedTo() != null ? issue.getAssignedTo().getId() : null;
        // Matches by id against the view's list; no assignee or no match leaves the box empty.
        uiAssignee.setValue(assigneeId != null ? view.getUserList().stream()
                .filter(u -> u.getId() == assigneeId).findFirst().orElse(null) : null);
        // Runs after the user is set, so a team found here clears that user again; a team id
        // missing from the host map clears the team label.
        assignGroup(issue.getAssignedToGroup() != null && issue.getAssignedToGroup().getId() != null
                ? manager.getHostGroupsMap().get(issue.getAssignedToGroup().getId()) : null);
        uiDone.setText(issue.getDoneRatio() != null ? String.valueOf(issue.getDoneRatio()) : "0");
        // Parent 0 and null both show as an empty field.
        uiParent.setText(issue.getParentIssueId() != null && issue.getParentIssueId() != 0 ? String.valueOf(issue.getParentIssueId()) : "");
        // Clearing first keeps fields the issue does not carry empty. Values for ids the host does
        // not list are dropped.
        uiCustomFields.values().forEach(TextField::clear);
        if (issue.getCustomFields() != null) {
            for (RedmineCustomField field : issue.getCustomFields()) {
                TextField value = uiCustomFields.get(field.getId());
                if (value != null) {
                    value.setText(field.getValue());
                }
            }
        }
    }

    private static <T> void select(ComboBox<T> box, T item) {
        // A null item, such as an id the host map did not know, clears the selection instead of
        // choosing a value.
        if (item != null) {
            box.setValue(item);
        } else {
            box.getSelectionModel().clearSelection();
        }
    }

    /**
     * Reads the edited issue again (history, attachments) and its children.
     */
    public void updateIssueView(Long issueId) {
        RedmineManager.getInstance().readIssue(issueId, event -> {
            // The event result is a single-issue wrapper whose issue replaces editedIssue.
            RedmineIssue issue = event.<RedmineIssue.RedmineIssueSingle>getResult().getIssue();
            // Applied only while the form still edits the same issue, so an answer arriving after
            // a switch to another issue, or to a new one, is dropped.
            if (editedIssue != null && Objects.equals(editedIssue.getId(), issue.getId())) {
                editedIssue = issue;
                fill(issue);
                attachmentHolder.setIssue(issue);
                // A missing journal array gives an empty history.
                uiJournals.setItems(FXCollections.observableArrayList(
                        issue.getJournals() != null ? Arrays.asList(issue.getJournals()) : List.of()));
                // Children are requested after the reload, using the id just confirmed.
                updateChildrenField();
            }
        }, null);
    }

    public void updateChildrenField() {
        // Needs a saved issue with an id; nothing is requested for new or copied ones.
        if (editedIssue == null || editedIssue.getId() == null) {
            return;
        }
        // The callback may run off the FX thread, so the list is set through Platform.runLater.
        RedmineManager.getInstance().requestIssuesByParent(editedIssue.getId(),
                children -> Platform.runLater(() -> uiChildren.setItems(FXCollections.observableArrayList(children))));
    }

    /** The parent field shows the parent of the edited issue as the host list now holds it. */
    public void updateParentField(Long parentIssueId) {
        if (editedIssue == null) {
            return;
        }
        // Reads the parent from the manager's cached copy of the edited issue; no copy, null or 0
        // leaves the field empty.
        RedmineIssue cached = RedmineManager.getInstance().getHostIssueById(editedIssue.getId());
        Long parent = cached != null ? cached.getParentIssueId() : null;
        uiParent.setText(parent != null && parent != 0 ? String.valueOf(parent) : "");
    }

    public void onUserListUpdated(ObservableList<User> users) {
        // Setting the items again can clear the value, so the chosen user is saved first and put
        // back.
        User selected = uiAssignee.getValue();
        uiAssignee.setItems(view.getUserList());
        uiAssignee.setValue(selected);
    }

    /** A team instead of a dispatcher (null clears it). */
    public void assignGroup(RedmineGroup group) {
        assignedGroup = group;
        // A team named "Ops" shows as the team resource text, a colon and "Ops"; null empties the
        // label.
        uiTeam.setText(group != null ? String.format("%s: %s", OfsV3Plugin.getResourceByName("team"), group.getName()) : "");
        if (group != null) {
            // If this fires the box's action, the null value fails its check, so the team just set
            // stays.
            uiAssignee.setValue(null);
        }
    }

    /** The first problem of the input, or null. */
    public String validate() {
        // Checks run in order and the first failure wins; an empty subject is reported even when
        // the done ratio is also bad.
        if (StringUtils.isBlank(uiSubject.getText())) {
            return OfsV3Plugin.getResourceByName("subject_required");
        }
        if (uiStatus.getValue() == null || uiPriority.getValue() == null || uiTracker.getValue() == null) {
            return OfsV3Plugin.getResourceByName("status_priority_tracker_required");
        }
        // One to three digits after trimming, and at most 100. "100" passes, while "101", "-5" and
        // "50%" fail. The pattern runs first, so parseLong only ever sees digits.
        if (!uiDone.getText().trim().matches("\\d{1,3}") || Long.parseLong(uiDone.getText().trim()) > 100) {
            return OfsV3Plugin.getResourceByName("done_ratio_invalid");
        }
        // Empty means no parent; otherwise only digits pass, so "12" is accepted and "#12" is not.
        if (!uiParent.getText().isBlank() && !uiParent.getText().trim().matches("\\d+")) {
            return OfsV3Plugin.getResourceByName("parent_invalid");
        }
        return null;
    }

    /**
     * The issue to send: every field of the form as ids, the custom fields and the new uploads.
     */
    public RedmineIssue buildIssue() {
        // Assumes validate returned null, since the combo values and number fields are used
        // without checks.
        RedmineIssue issue = new RedmineIssue();
        issue.setSubject(uiSubject.getText().trim());
        issue.setDescription(uiDescription.getText());
        issue.setTrackerId(uiTracker.getValue().getId());
        issue.setStatusId(uiStatus.getValue().getId());
        issue.setPriorityId(uiPriority.getValue().getId());
        // Only one assignee field is set. With neither a team nor a user, user id 0 is sent.
        if (assignedGroup != null) {
            issue.setAssignedToGroupId(assignedGroup.getId());
        } else {
            issue.setAssignedToId(uiAssignee.getValue() != null ? (long) uiAssignee.getValue().getId() : 0L);
        }
        issue.setDoneRatio(Long.parseLong(uiDone.getText().trim()));
        // A blank parent is sent as 0, the value fill shows as empty.
        issue.setParentIssueId(uiParent.getText().isBlank() ? 0L : Long.parseLong(uiParent.getText().trim()));
        List<RedmineCustomField> customFields = new ArrayList<>();
        // Every host custom field is sent, empty ones as empty text.
        uiCustomFields.forEach((id, value) -> customFields.add(new RedmineCustomField(id, value.getText())));
        issue.setCustomFields(customFields.toArray(new RedmineCustomField[0]));
        // The attachment holder's map keeps the new uploads under this key; the cast expects a
        // RedmineAttachments array or null.
        issue.setUploads((RedmineAttachments[]) attachmentHolder.getDataFieldsValueMap().get("uploads"));
        return issue;
    }
}
