/*
 * Shows one server-side page of issues in a table with a pager and drives every reload through
 * updateTableData. The filter, a header click, the pager buttons and add notices all call it. It
 * reads the filter criteria and the first sort column, then asks the Redmine manager for the count
 * and the page. The answers are applied on the FX thread only if no newer load has begun. Row
 * double-clicks, drops and the context menu hand work to the plugin view. Column visibility is
 * synced both ways with the view's settings, and free clears the rows and detaches the view.
 */
package norvivex.plugins.ofsV3.view.issue.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.IdName;
import norvivex.plugins.ofsV3.redmine.bean.IssueFilterObject;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;
import norvivex.plugins.ofsV3.view.bar.OFSBarUser;

/**
 * The issue list: one page of the host project's issues as the server sorts and filters them, with
 * the pager under it. A click on a column header sorts on the server; the context menu edits the
 * selected issues; a dispatcher dropped on a row is assigned to that issue.
 */
public class OFSTable extends BorderPane {
    /**
     * Page size sent with each request and used to compute the page count.
     */
    public static final int ROWS_PER_PAGE = 50;

    private OfsV3PluginView view;
    private final TableView<RedmineIssue> table = new TableView<>();
    private final Label uiPage = new Label();
    private final Button uiPrevious = new Button("<");
    private final Button uiNext = new Button(">");
    /**
     * Zero-based index of the shown page; the label shows it plus one.
     */
    private long page;
    /** Counts the loads, so an answer overtaken by a later load is dropped. */
    private final java.util.concurrent.atomic.AtomicLong loads = new java.util.concurrent.atomic.AtomicLong();
    /** Set while the kept columns are applied, so that is not saved back. */
    private boolean applyingColumns;

    public OFSTable(OfsV3PluginView view) {
        this.view = view;
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setTableMenuButtonVisible(true);
        table.getColumns().addAll(
                column("id", "ID", issue -> issue.getId()),
                column("tracker", "Tracker", issue -> name(issue.getTracker())),
                column("status", "Status", issue -> name(issue.getStatus())),
                column("priority", "Priority", issue -> name(issue.getPriority())),
                column("subject", "Subject", RedmineIssue::getSubject),
                column("assigned_to", "Assignee", issue -> issue.getAssignedTo() != null ? name(issue.getAssignedTo())
                        : name(issue.getAssignedToGroup())),
                column("done_ratio", "Done", RedmineIssue::getDoneRatio),
                column("updated_on", "Updated", issue -> issue.getUpdatedOn() != null
                        ? Globals.DATE_FORMAT.format(issue.getUpdatedOn()) : null),
                column("parent", "Parent", RedmineIssue::getParentIssueId));
        // Index 4 is the subject column in the order added above; it gets the extra width.
        table.getColumns().get(4).setPrefWidth(300);
        // The server sorts: a header click reloads the page in the new order.
        table.setSortPolicy(t -> {
            updateTableData();
            // Returning true without touching the items keeps the rows in server order; the new
            // order arrives with the reloaded page.
            return true;
        });
        table.setRowFactory(t -> row());
        table.setContextMenu(new ContextMenu());
        // Filled before the menu shows (an empty menu does not show).
        table.addEventFilter(javafx.scene.input.ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> fillContextMenu(table.getContextMenu()));
        // Each show or hide from the header menu is written back to the settings, unless
        // updateVisibleColumns is applying them.
        table.getColumns().forEach(c -> c.visibleProperty().addListener((o, old, visible) -> saveVisibleColumns()));

        uiPrevious.setOnAction(e -> {
            // The bounds come from updatePager, which disables Previous on the first page and Next
            // on the last.
            page--;
            updateTableData();
        });
        uiNext.setOnAction(e -> {
            page++;
            updateTableData();
        });
        HBox pager = new HBox(5, uiPrevious, uiPage, uiNext);
        pager.setAlignment(Pos.CENTER_LEFT);
        pager.setPadding(new Insets(3));
        setCenter(table);
        setBottom(pager);
        updatePager();
    }

    private static String name(IdName idName) {
        return idName != null ? idName.getName() : null;
    }

    private static TableColumn<RedmineIssue, Object> column(String id, String title, Function<RedmineIssue, Object> value) {
        // The header text is the plugin resource "column_" plus the id, and the id doubles as the
        // sort field sent to the server, e.g. "updated_on".
        TableColumn<RedmineIssue, Object> column = new TableColumn<>(OfsV3Plugin.getResourceByName("column_" + id));
        column.setId(id);
        // The extractor runs on each cell request, so a replaced item shows its new values.
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
        return column;
    }

    private TableRow<RedmineIssue> row() {
        TableRow<RedmineIssue> row = new TableRow<>();
        row.setOnMouseClicked(e -> {
            // A double-click on an empty filler row is ignored.
            if (e.getClickCount() == 2 && !row.isEmpty()) {
                view.editIssue();
            }
        });
        row.setOnDragOver(e -> {
            // Only text drags starting with the dispatcher prefix are accepted, as a link. Other
            // drags are consumed without a transfer mode, so the drop is refused.
            if (!row.isEmpty() && e.getDragboard().hasString()
                    && e.getDragboard().getString().startsWith(OFSBarUser.DRAG_PREFIX)) {
                e.acceptTransferModes(TransferMode.LINK);
            }
            e.consume();
        });
        row.setOnDragDropped(e -> {
            // The text after the prefix is the user id, e.g. the prefix plus "42" looks up user
            // 42; a user that is not found marks the drop as failed.
            User user = Globals.SERVICE.getUserManager().getUser(
                    Integer.parseInt(e.getDragboard().getString().substring(OFSBarUser.DRAG_PREFIX.length())));
            if (user != null && !row.isEmpty()) {
                view.assignDCUserToIssue(row.getItem(), user);
            }
            e.setDropCompleted(user != null);
            e.consume();
        });
        return row;
    }

    /**
     * Rebuilt on each request so the users, groups, statuses, priorities and trackers are current.
     * Each item passes exactly one non-null choice to updateIssuesPropertyByContextMenu, in the
     * slot that matches its menu.
     */
    private void fillContextMenu(ContextMenu menu) {
        RedmineManager manager = RedmineManager.getInstance();
        Menu assignee = new Menu(OfsV3Plugin.getResourceByName("assignee"));
        view.getUserList().forEach(user -> assignee.getItems().add(
                item(user.getName(), () -> view.updateIssuesPropertyByContextMenu(user, null, null, null, null))));
        Menu team = new Menu(OfsV3Plugin.getResourceByName("team"));
        manager.getHostGroups().forEach(group -> team.getItems().add(
                item(group.getName(), () -> view.updateIssuesPropertyByContextMenu(null, group, null, null, null))));
        Menu status = new Menu(OfsV3Plugin.getResourceByName("column_status"));
        manager.getHostIssueStatus().forEach(s -> status.getItems().add(
                item(s.getName(), () -> view.updateIssuesPropertyByContextMenu(null, null, s, null, null))));
        Menu priority = new Menu(OfsV3Plugin.getResourceByName("column_priority"));
        manager.getHostIssuePriority().forEach(p -> priority.getItems().add(
                item(p.getName(), () -> view.updateIssuesPropertyByContextMenu(null, null, null, p, null))));
        Menu tracker = new Menu(OfsV3Plugin.getResourceByName("column_tracker"));
        manager.getHostTrackers().forEach(t -> tracker.getItems().add(
                item(t.getName(), () -> view.updateIssuesPropertyByContextMenu(null, null, null, null, t))));
        menu.getItems().setAll(assignee, team, status, priority, tracker);
        // With nothing selected the menu still shows, but every submenu is disabled.
        menu.getItems().forEach(m -> m.setDisable(table.getSelectionModel().isEmpty()));
    }

    private static MenuItem item(String text, Runnable action) {
        MenuItem item = new MenuItem(text);
        item.setOnAction(e -> action.run());
        return item;
    }

    public TableView.TableViewSelectionModel<RedmineIssue> getSelectionModel() {
        return table.getSelectionModel();
    }

    public TableView<RedmineIssue> getTable() {
        return table;
    }

    public long getPage() {
        return page;
    }

    /** Shows the first page again, e.g. after the filter changed. */
    public void resetPage() {
        page = 0;
    }

    /**
     * Reads the shown page again with the current sort and filter, and the number of issues.
     */
    public void updateTableData() {
        RedmineManager manager = RedmineManager.getInstance();
        // No filter object yet means an unfiltered load.
        List<IssueFilterObject> filters = view.getOfsFilter() != null ? view.getOfsFilter().getFilters() : new ArrayList<>();
        String sort = null;
        String direction = null;
        // Only the first sort column counts: its id and "asc" or "desc" go to the server, and both
        // stay null when no sort is set.
        if (!table.getSortOrder().isEmpty()) {
            TableColumn<RedmineIssue, ?> column = table.getSortOrder().getFirst();
            sort = column.getId();
            direction = column.getSortType() == TableColumn.SortType.ASCENDING ? "asc" : "desc";
        }
        // Each call takes a new number. Answers carry that number and are dropped once a later
        // call has taken another, so a slow answer for page 1 cannot overwrite page 2.
        long load = loads.incrementAndGet();
        // The count and the page arrive separately and may come in either order; the pager is
        // redrawn when the count arrives.
        manager.requestIssueCount(filters, count -> Platform.runLater(() -> {
            if (load == loads.get()) {
                manager.setIssueCount(count);
                updatePager();
            }
        }));
        manager.requestSortFilterIssues(page, ROWS_PER_PAGE, false, sort, direction, filters,
                issues -> {
                    manager.setIssues(issues);
                    Platform.runLater(() -> {
                        if (load != loads.get()) {
                            return;
                        }
                        table.getItems().setAll(issues);
                        // The view's onOkResult is called only after the rows are set.
                        view.onOkResult();
                    });
                },
                error -> Globals.NOTIFICATION_MANAGER.error(OfsV3Plugin.getResourceByName("error_reading_issue_list")));
    }

    private void updatePager() {
        long count = RedmineManager.getInstance() != null ? RedmineManager.getInstance().getIssueCount() : 0;
        // Ceiling division with at least one page: 0 issues give 1 page, 50 give 1, 51 give 2 and
        // 120 give 3.
        long pages = Math.max(1, (count + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // If the count shrank, e.g. page index 4 with only 3 pages, the index is pulled back to 2
        // so the label stays in range.
        if (page >= pages) {
            page = pages - 1;
        }
        uiPage.setText(OfsV3Plugin.getResourceByName("page_of", page + 1, pages));
        uiPrevious.setDisable(page <= 0);
        uiNext.setDisable(page + 1 >= pages);
    }

    /** Nothing to do: the server sorts the page. */
    public void updateListSort() {
    }

    /** The row of the issue shows the copy read again. */
    public void updateIssue(RedmineIssue issue) {
        Platform.runLater(() -> {
            for (int i = 0; i < table.getItems().size(); i++) {
                // Rows are matched by id on the FX thread; an issue not on this page leaves the
                // rows unchanged.
                if (issue.getId().equals(table.getItems().get(i).getId())) {
                    table.getItems().set(i, issue);
                }
            }
        });
    }

    /** An issue was created (here or on another console): the page is read again. */
    public void issueIsAddedNotice(RedmineIssue issue) {
        // Reloading rather than inserting keeps the page in the server's sort and filter.
        Platform.runLater(this::updateTableData);
    }

    public void issueIsRemovedNotice(Long issueId) {
        // Removed locally only; the count and the pager stay as they are until the next load.
        Platform.runLater(() -> table.getItems().removeIf(issue -> issueId.equals(issue.getId())));
    }

    /** Shows the columns kept in the project settings (all when none are kept). */
    public void updateVisibleColumns() {
        String visible = view.getVisibleColumns();
        // A blank setting leaves the columns as they are.
        if (StringUtils.isBlank(visible)) {
            return;
        }
        List<String> ids = Arrays.asList(visible.split(","));
        // The flag silences saveVisibleColumns while each column flips; without it the first
        // change would save a half-applied list.
        applyingColumns = true;
        table.getColumns().forEach(c -> c.setVisible(ids.contains(c.getId())));
        applyingColumns = false;
    }

    private void saveVisibleColumns() {
        if (applyingColumns || view == null) {
            return;
        }
        // Ids are joined in table order, e.g. "id,status,subject". Writing only on a change avoids
        // a save for each listener call that changes nothing.
        String visible = String.join(",", table.getColumns().stream().filter(TableColumn::isVisible).map(TableColumn::getId).toList());
        if (!visible.equals(view.getVisibleColumns())) {
            view.updateVisibleColumns(visible);
        }
    }

    public void free() {
        // After this, saveVisibleColumns does nothing because the view is null.
        table.getItems().clear();
        view = null;
    }
}
