/*
 * Notification content for an issue event. The title's resource key is built from the event type.
 * The text combines the issue's id and subject with an optional detail text supplied by the
 * caller, on a second line.
 */
package norvivex.plugins.notificationpane.entityes;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import norvivex.plugins.notificationpane.NotificationPanePlugin;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;

/**
 * An issue of the issue tracker was created, changed or removed (by this user or another console);
 * the text names the issue and, for a change, the changed fields.
 */
public class IssueEntity extends NotifyEntity {

    public enum IssueEventType {
        CREATE_NEW_ISSUE, CREATE_NEW_ISSUE_BROADCAST, REMOVE_ISSUE_BROADCAST, EDIT_EXIST_ISSUE_BROADCAST
    }

    private final RedmineIssue issue;
    private final IssueEventType type;
    private final String text;

    public IssueEntity(RedmineIssue issue, IssueEventType type, String text) {
        this.issue = issue;
        this.type = type;
        this.text = text;
    }

    public RedmineIssue getIssue() {
        return issue;
    }

    public IssueEventType getType() {
        return type;
    }

    @Override
    public String getTitle() {
        // The key is the prefix plus the lower-cased constant name, e.g.
        // EDIT_EXIST_ISSUE_BROADCAST gives notify_title_issue_edit_exist_issue_broadcast.
        // Locale.ROOT keeps the lowering independent of the default locale.
        return NotificationPanePlugin.getResourceByName("notify_title_issue_" + type.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public String getText() {
        // A null subject becomes empty, so issue 42 without a subject shows "#42 ". A null id is
        // printed by %d as the text null.
        String line = String.format("#%d %s", issue.getId(), StringUtils.defaultString(issue.getSubject()));
        // The detail text is trimmed and placed on its own line; when it is null only the issue
        // line remains.
        return text == null ? line : line + "\n" + text.trim();
    }
}
