/*
 * Editor parts receive an issue through setIssue and return values by key; OFSIssueView reads
 * "uploads" from the attachment holder's map.
 */
package norvivex.plugins.ofsV3.view.issue.editor;

import java.util.HashMap;

import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;

/**
 * A part of the issue editor: it shows an issue and gives the values it adds to the issue sent.
 */
public interface IIssueHolder {
    void setIssue(RedmineIssue issue);

    HashMap<String, Object> getDataFieldsValueMap();
}
