/*
 * One model is used for reading, for updating and for CSV rows. Each reference field has an IdName
 * as read and an *_id twin that only the setters fill, so a change to send never alters the value
 * read. trimBeforeUpdate clears the fields the server owns before an update. The two nested
 * wrappers carry one issue or a page of issues with the server's total.
 */
package norvivex.plugins.ofsV3.redmine.bean;

import java.util.Date;

/**
 * A Redmine issue. A reference (tracker, status, ...) comes as an id/name pair and is changed through
 * its "<field>_id" twin. The CSVField columns give the order of the CSV file.
 */
public class RedmineIssue {
    /**
     * Null for an issue not yet created.
     */
    @CSVField(name = "ID", column = 0)
    private Long id;
    /**
     * The only column mapped by name: a CSV row holds the tracker name, and TRACKER marks it for
     * conversion back to an id.
     */
    @CSVField(name = "Tracker", column = 1, type = CSVField.CSVMapType.TRACKER)
    @IssueFilterField(name = "tracker_id")
    private IdName tracker;
    /**
     * Filled only through setTrackerId; the tracker object above keeps the value read.
     */
    private Long tracker_id;
    @CSVField(name = "Status", column = 2)
    @IssueFilterField(name = "status_id")
    private IdName status;
    private Long status_id;
    @CSVField(name = "Priority", column = 3)
    @IssueFilterField(name = "priority_id")
    private IdName priority;
    private Long priority_id;
    @CSVField(name = "Assignee", column = 4)
    @IssueFilterField(name = "assigned_to_id")
    private IdName assigned_to;
    private Long assigned_to_id;
    @CSVField(name = "Subject", column = 5)
    @IssueFilterField(name = "subject")
    private String subject;
    @CSVField(name = "Description", column = 6)
    private String description;
    @CSVField(name = "Done", column = 7)
    private Long done_ratio;
    @CSVField(name = "Updated", column = 8)
    private Date updated_on;
    /**
     * A plain id, not an IdName, in both the CSV and the JSON.
     */
    @CSVField(name = "Parent", column = 9)
    private Long parent_issue_id;
    /**
     * All custom fields share column 10.
     */
    @CSVField(name = "CustomFields", column = 10)
    private RedmineCustomField[] custom_fields;
    /**
     * The group assignee, read as assigned_to_group and sent as assigned_to_group_id; it is in
     * neither the CSV nor the filters.
     */
    private IdName assigned_to_group;
    private Long assigned_to_group_id;
    private IdName project;
    private Long project_id;
    private IdName author;
    private Date created_on;
    /**
     * attachments are the files already read; uploads are new files to send with the issue.
     */
    private RedmineAttachments[] attachments;
    private RedmineAttachments[] uploads;
    private RedmineJournal[] journals;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentIssueId() {
        return parent_issue_id;
    }

    public void setParentIssueId(Long parentIssueId) {
        this.parent_issue_id = parentIssueId;
    }

    public void setProjectId(Long projectId) {
        this.project_id = projectId;
    }

    public void setProject(IdName project) {
        this.project = project;
    }

    /** The assignee's id: the one set to be sent, else the one read. */
    public Long getAssignedToId() {
        // The id set for sending wins. E.g. if the read assignee has id 5 and setAssignedToId(9)
        // was called, the result is 9; with neither, it is null.
        return assigned_to_id != null ? assigned_to_id : assigned_to != null ? assigned_to.getId() : null;
    }

    public void setAssignedToId(Long assignedToId) {
        // assigned_to is left unchanged, so getAssignedTo still gives the assignee as read.
        this.assigned_to_id = assignedToId;
    }

    public void setAssignedToGroupId(Long assignedToGroupId) {
        this.assigned_to_group_id = assignedToGroupId;
    }

    public IdName getAssignedTo() {
        return assigned_to;
    }

    public void setAssignedTo(IdName assignedTo) {
        this.assigned_to = assignedTo;
    }

    public IdName getAssignedToGroup() {
        return assigned_to_group;
    }

    public IdName getStatus() {
        return status;
    }

    public void setStatusId(Long statusId) {
        // Only the twin changes; getStatus still gives the status as read.
        this.status_id = statusId;
    }

    public IdName getPriority() {
        return priority;
    }

    public void setPriorityId(Long priorityId) {
        this.priority_id = priorityId;
    }

    public IdName getTracker() {
        return tracker;
    }

    public void setTrackerId(Long trackerId) {
        this.tracker_id = trackerId;
    }

    public Long getDoneRatio() {
        return done_ratio;
    }

    public void setDoneRatio(Long doneRatio) {
        this.done_ratio = doneRatio;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public IdName getAuthor() {
        return author;
    }

    public void setAuthor(IdName author) {
        this.author = author;
    }

    public Date getUpdatedOn() {
        return updated_on;
    }

    public RedmineAttachments[] getAttachments() {
        return attachments;
    }

    public void setAttachments(RedmineAttachments[] attachments) {
        this.attachments = attachments;
    }

    public void setUploads(RedmineAttachments[] uploads) {
        this.uploads = uploads;
    }

    public RedmineCustomField[] getCustomFields() {
        return custom_fields;
    }

    public void setCustomFields(RedmineCustomField[] customFields) {
        this.custom_fields = customFields;
    }

    public RedmineJournal[] getJournals() {
        return journals;
    }

    /** Drops what the server keeps itself (history, times, author), so only the changes are sent. */
    public void trimBeforeUpdate() {
        // Changes this instance in place: afterwards getJournals, getUpdatedOn and getAuthor give
        // null, while the references and ids set for sending remain.
        journals = null;
        created_on = null;
        updated_on = null;
        author = null;
    }

    @Override
    public String toString() {
        // E.g. "#42 Printer jam"; a null id prints as "#null".
        return String.format("#%d %s", id, subject);
    }

    /**
     * The {"issue": {...}} wrapper for one issue, used both to send and to read.
     */
    public static class RedmineIssueSingle extends RedmineAbstractModel {
        private RedmineIssue issue;

        public RedmineIssueSingle(RedmineIssue issue) {
            this.issue = issue;
        }

        public RedmineIssue getIssue() {
            return issue;
        }
    }

    public static class RedmineIssueList extends RedmineAbstractModel {
        private RedmineIssue[] issues;
        /**
         * The number of matching issues on the server, which can exceed this page, e.g. 120 in
         * total with a page of 25.
         */
        private long total_count;

        public RedmineIssue[] getIssues() {
            return issues;
        }

        public long getTotalCount() {
            return total_count;
        }
    }
}
