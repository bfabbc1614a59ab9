/*
 * Builds a row of three inputs that narrow the issue list and turns their current values into
 * server filter objects. Any change triggers apply, which sends the table back to page zero and
 * has it reload. The table then calls getFilters to read the criteria. free drops the link to the
 * view, after which changes no longer reload anything.
 */
package norvivex.plugins.ofsV3.view.issue.filter;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.IssueFilterObject;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssuePriority;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssueStatus;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;

/**
 * The filter above the issue list: subject text, status and priority. Enter in the text or a pick
 * reads the first page again; Reset clears all.
 */
public class OFSFilter extends HBox {
    private OfsV3PluginView view;
    private final TextField uiSubject = new TextField();
    private final ComboBox<RedmineIssueStatus> uiStatus = new ComboBox<>();
    private final ComboBox<RedmineIssuePriority> uiPriority = new ComboBox<>();

    public OFSFilter(OfsV3PluginView view) {
        super(5);
        this.view = view;
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(3));
        uiSubject.setPromptText(OfsV3Plugin.getResourceByName("column_subject"));
        uiStatus.setPromptText(OfsV3Plugin.getResourceByName("column_status"));
        uiPriority.setPromptText(OfsV3Plugin.getResourceByName("column_priority"));
        // Both lists come from the Redmine manager, so the choices are the host's statuses and
        // priorities as the manager holds them.
        uiStatus.setItems(RedmineManager.getInstance().getHostIssueStatus());
        uiPriority.setItems(RedmineManager.getInstance().getHostIssuePriority());
        uiSubject.setOnAction(e -> apply());
        uiStatus.setOnAction(e -> apply());
        uiPriority.setOnAction(e -> apply());
        Button reset = new Button(OfsV3Plugin.getResourceByName("reset"));
        reset.setOnAction(e -> {
            uiSubject.clear();
            uiStatus.getSelectionModel().clearSelection();
            uiPriority.getSelectionModel().clearSelection();
            apply();
        });
        getChildren().addAll(uiSubject, uiStatus, uiPriority, reset);
    }

    public TextField getSubjectField() {
        return uiSubject;
    }

    public ComboBox<RedmineIssueStatus> getStatusField() {
        return uiStatus;
    }

    private void apply() {
        // Skips a freed filter or a view whose table is not built yet. The page is reset first so
        // a narrower result never opens past its last page.
        if (view != null && view.getOfsTable() != null) {
            view.getOfsTable().resetPage();
            view.getOfsTable().updateTableData();
        }
    }

    public List<IssueFilterObject> getFilters() {
        List<IssueFilterObject> filters = new ArrayList<>();
        // A blank subject adds no filter; otherwise it is sent trimmed, e.g. "  crash " becomes
        // "crash".
        if (StringUtils.isNotBlank(uiSubject.getText())) {
            filters.add(new IssueFilterObject("subject", uiSubject.getText().trim()));
        }
        if (uiStatus.getValue() != null) {
            // Status and priority are sent by id as text under the server's field names, e.g. a
            // status with id 3 gives status_id=3.
            filters.add(new IssueFilterObject("status_id", String.valueOf(uiStatus.getValue().getId())));
        }
        if (uiPriority.getValue() != null) {
            filters.add(new IssueFilterObject("priority_id", String.valueOf(uiPriority.getValue().getId())));
        }
        return filters;
    }

    public void free() {
        view = null;
    }
}
