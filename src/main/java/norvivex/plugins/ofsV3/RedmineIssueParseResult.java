/*
 * Holds one issue parsed from a CSV row, together with the error texts gathered while parsing it;
 * the issue counts as failed once any error is added.
 */
package norvivex.plugins.ofsV3;

import java.util.ArrayList;
import java.util.List;

import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;

/**
 * An issue read from a CSV row and the errors met while reading it.
 */
public class RedmineIssueParseResult {
    private final RedmineIssue redmineIssue;
    /**
     * Starts empty. addError appends in order and keeps duplicates, and hasErrors turns true after
     * the first.
     */
    private final List<String> errors = new ArrayList<>();

    public RedmineIssueParseResult(RedmineIssue redmineIssue) {
        this.redmineIssue = redmineIssue;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public RedmineIssue getRedmineIssue() {
        return redmineIssue;
    }

    public List<String> getErrors() {
        // The live list, not a copy, so adding to it directly also changes hasErrors.
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }
}
