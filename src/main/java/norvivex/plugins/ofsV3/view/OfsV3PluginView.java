/*
 * Hosts the issue-tracking plugin screen: a tab pane whose first tab is the issue table and whose
 * further tabs are issue editors, a right-hand accordion of group and user bars, a filter on top
 * and a bottom toolbar chosen by work mode. Issue data lives in RedmineManager's host issue list,
 * which this view wraps in filtered and sorted lists and changes through asynchronous requests.
 * Each request's callback starts the next step, so imports, context-menu updates and deletes run
 * one request at a time. CSV import and export map columns to RedmineIssue fields and host custom
 * fields through csvFieldMap, which is built by reflection from CSVField annotations. User
 * observer callbacks keep a deduplicated, name-sorted user list, and connection data messages
 * refresh issues and raise tray notifications.
 */
package norvivex.plugins.ofsV3.view;

import static norvivex.plugins.ofsV3.OfsV3Plugin.getResourceByName;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.reactfx.util.TriConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.common.CoalescingRefresher;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.component.block.BlockLayer;
import norvivex.model.User;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.notificationpane.entityes.IssueEntity;
import norvivex.plugins.ofsV3.IOFSPlugin;
import norvivex.plugins.ofsV3.OFSPluginEvent;
import norvivex.plugins.ofsV3.OfsPluginEventHandler;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.RedmineIssueParseResult;
import norvivex.plugins.ofsV3.WorkMode;
import norvivex.plugins.ofsV3.model.IssueNotify;
import norvivex.plugins.ofsV3.redmine.RedmineEvent;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.RestServiceEventHandler;
import norvivex.plugins.ofsV3.redmine.bean.CSVField;
import norvivex.plugins.ofsV3.redmine.bean.IdName;
import norvivex.plugins.ofsV3.redmine.bean.IssueFilterField;
import norvivex.plugins.ofsV3.redmine.bean.RedmineCustomField;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroup;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue.RedmineIssueSingle;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssuePriority;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssueStatus;
import norvivex.plugins.ofsV3.redmine.bean.RedmineJournal;
import norvivex.plugins.ofsV3.redmine.bean.RedmineTracker;
import norvivex.plugins.ofsV3.util.OfsUtils;
import norvivex.plugins.ofsV3.view.bar.OFSBarGroup;
import norvivex.plugins.ofsV3.view.bar.OFSBarPane;
import norvivex.plugins.ofsV3.view.bar.OFSBarUser;
import norvivex.plugins.ofsV3.view.export.ExportFieldChooserController;
import norvivex.plugins.ofsV3.view.export.ExportUtils;
import norvivex.plugins.ofsV3.view.issue.editor.OFSIssueView;
import norvivex.plugins.ofsV3.view.issue.editor.journal.JournalCellView;
import norvivex.plugins.ofsV3.view.issue.editor.journal.JournalDetailCellView;
import norvivex.plugins.ofsV3.view.issue.filter.OFSFilter;
import norvivex.plugins.ofsV3.view.issue.table.OFSTable;
import norvivex.service.NorvivexService;
import norvivex.service.connection.ConnectionServiceListener;

public class OfsV3PluginView extends StackPane implements IOFSPlugin, ConnectionServiceListener, NorvivexService.UserObserver {

    private static final Logger logger = LoggerFactory.getLogger(OfsV3PluginView.class.getName());
    private static final Gson gson = new GsonBuilder().create();

    private static final NorvivexService.UserManager userManager = Globals.SERVICE.getUserManager();

    /**
     * Inclusive bounds checked by validateRedmineIssue: a done ratio of 100 passes, while 101 or
     * -1 adds a warning.
     */
    private static final long MIN_DONE_RATIO = 0;
    private static final long MAX_DONE_RATIO = 100;

    /**
     * Cell index left out when deciding whether a row that failed to parse gets reported; a value
     * in this cell alone does not count as row content.
     */
    private static final int CSV_HISTORY_COLUMN = 12;

    // comparator for user list sorting
    private static final Comparator<User> UC = Comparator.comparing(User::getName);

    // references to owning plugin
    private final OfsV3Plugin plugin;

    /**
     * Last mode passed to setWorkMode; it is null until init calls setWorkMode with NORMAL_TASK.
     */
    private WorkMode currentWorkMode;


    /**
     * Live views over the host issue list held by RedmineManager: filteredList applies the current
     * predicate and sortedList orders its result, so changes to the host list show up in both.
     */
    private final FilteredList<RedmineIssue> filteredList = new FilteredList<>(RedmineManager.getInstance().getHostIssues());
    /**
     * Maps each IssueFilterField annotation found on RedmineIssue's declared fields to its
     * reflected field. createAnnotationMaps fills it without clearing it first, so repeated calls
     * overwrite equal keys.
     */
    private final HashMap<IssueFilterField, Field> issueFilterFieldMap = new HashMap<>();
    private final SortedList<RedmineIssue> sortedList = new SortedList<>(filteredList);
    /**
     * Backing list of visible users plus a placeholder entry. commonUserById indexes the same
     * objects by id, and both must be changed together so that add events can tell new users from
     * known ones.
     */
    private final ObservableList<User> commonUserList = FXCollections.observableArrayList();
    /** Index of commonUserList by user id. */
    private final Map<Integer, User> commonUserById = new ConcurrentHashMap<>();
    /**
     * Filtered and sorted views over commonUserList; getUserList hands out the sorted one, and
     * registerObservers sets its comparator.
     */
    private final FilteredList<User> filteredUserList = new FilteredList<>(commonUserList);
    private final SortedList<User> sortedUserList = new SortedList<>(filteredUserList);

    // Batched UI refresh for user list: coalesces bursts of user update events
    // into a single widget refresh per interval.
    private static final long USER_LIST_REFRESH_INTERVAL_MS = 250L;
    /**
     * Single daemon thread named ofs-user-refresh that runs the delayed requests scheduled by
     * userListRefresher; free shuts it down.
     */
    private final ScheduledExecutorService userRefreshScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ofs-user-refresh");
        t.setDaemon(true);
        return t;
    });
    /**
     * Each delayed run posts refreshUserWidgets to the JavaFX application thread through
     * Platform.runLater, because it touches scene nodes while the scheduler thread is not the UI
     * thread.
     */
    private final CoalescingRefresher userListRefresher = new CoalescingRefresher(
            () -> Platform.runLater(this::refreshUserWidgets),
            USER_LIST_REFRESH_INTERVAL_MS,
            (r, d) -> userRefreshScheduler.schedule(r, d, TimeUnit.MILLISECONDS));


    // ui elements
    private OFSTable uiTable;
    private OFSBarGroup uiItemGroups;
    private OFSBarUser uiItemUsers;
    private TabPane uiTabHolder;
    private BorderPane uiCenterHolder;
    private ToolBar uiToolbarCreate;
    private ControlToolbar controlToolbar;
    private Accordion uiBarHolder;
    private OFSFilter uiOfsFilter;
    private BlockLayer blockLayer;

    /**
     * Date-time pattern shared by CSV import and export: day, month and year separated by dots, a
     * space, the hour, a colon and then the minute field. Both directions convert through the
     * system default time zone.
     */
    private DateTimeFormatter formatter;

    /**
     * Column number mapped to either a reflected RedmineIssue field or a host RedmineCustomField,
     * rebuilt by createAnnotationMaps. Import parsing, export writing and the import merge all
     * walk this map, so its iteration order decides which cell belongs to which field.
     */
    private HashMap<Integer, Object> csvFieldMap = new HashMap<>();
    /**
     * Every declared RedmineIssue field by name, made accessible; the import merge uses it to find
     * the companion "<name>_id" field of an IdName field.
     */
    private HashMap<String, Field> issueFieldMap = new HashMap<>();
    /**
     * Auto-create choice for import. It is passed to the checkbox dialog, then read back to save
     * the setting, to relax the existence and assignee checks, and to decide whether rows with no
     * matching host issue are created.
     */
    private final AtomicBoolean autocreate = new AtomicBoolean();

    /**
     * Work queue and chosen ids for a context-menu batch update; loopIssueUpdate removes one issue
     * per round and applies only the ids that are non-null.
     */
    private List<RedmineIssue> selectedIssues;
    private Long selectedAssignedUserId;
    private Long selectedAssignedGroupId;
    private Long selectedStatusId;
    private Long selectedPriorityId;
    private Long selectedAssignedTrackerId;

    /**
     * Handlers built around this view; the constructor hands the REST handler to RedmineManager,
     * and free releases both.
     */
    private EventHandler<RedmineEvent> restServiceResultHandler = new RestServiceEventHandler(this);
    private EventHandler<OFSPluginEvent> ofsHandler = new OfsPluginEventHandler(this);
    /**
     * Sets the work mode from the newly selected tab: an issue editor tab switches to EDIT_TASK,
     * the table tab to NORMAL_TASK, and any other content leaves the mode unchanged. init
     * registers it on the tab pane's selected index.
     */
    private InvalidationListener uiTableInvalidationListener = event -> {
        if (uiTabHolder.getSelectionModel().getSelectedItem() != null) {
            int tabIndex = uiTabHolder.getSelectionModel().getSelectedIndex();
            Node node = uiTabHolder.getTabs().get(tabIndex).getContent();
            if (node instanceof OFSIssueView) {
                setWorkMode(WorkMode.EDIT_TASK);
            } else if (node instanceof OFSTable) {
                setWorkMode(WorkMode.NORMAL_TASK);
            }
        }
    };


    /*
     *   constructors
     */

    public OfsV3PluginView(OfsV3Plugin plugin) {
        this.plugin = plugin;
        setId("ofsPlugin");

        // init runs first so that every UI field exists before RedmineManager receives the result
        // handler; the loading layer added at the end of init stays until some caller runs
        // unblockUI.
        init();
        RedmineManager.getInstance().initManager(restServiceResultHandler);
    }

    /*
     *  getters and setters
     */

    public OfsV3Plugin getPlugin() {
        return plugin;
    }

    public WorkMode getCurrentWorkMode() {
        return currentWorkMode;
    }

    public FilteredList<RedmineIssue> getFilteredList() {
        return filteredList;
    }

    public SortedList<RedmineIssue> getSortedList() {
        return sortedList;
    }

    public Map<IssueFilterField, Field> getIssueFilterFieldMap() {
        return issueFilterFieldMap;
    }

    public ObservableList<User> getUserList() {
        return sortedUserList;
    }

    public EventHandler<RedmineEvent> getRestServiceResultHandler() {
        return restServiceResultHandler;
    }

    public EventHandler<OFSPluginEvent> getOfsHandler() {
        return ofsHandler;
    }

    public OFSFilter getOfsFilter() {
        return uiOfsFilter;
    }

    /*
     *  utils
     */

    public void importCSV() {
        // Rebuilds csvFieldMap so that the host custom fields present at this moment are included,
        // then asks for a CSV file, starting in the user's home directory.
        createAnnotationMaps();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getResourceByName("import_csv_file"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("emc_issues.csv");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        // A cancelled dialog returns null and nothing is imported.
        File file = fileChooser.showOpenDialog(this.getScene().getWindow());
        if (file != null) {
            importCSV(file);
        }
    }

    public void importCSV(File file) {
        // Application setting 3 holds the stored auto-create choice. It preloads the checkbox; a
        // cancelled dialog ends the import without saving, and a confirmed one writes the checkbox
        // state back to the same setting.
        String autocreateSetting = RedmineManager.SETTINGS.getApplicationSetting(3);
        autocreate.set(Boolean.parseBoolean(autocreateSetting));
        boolean dialog = Globals.NOTIFICATION_MANAGER.showCheckboxDialog(
                getResourceByName("csv_import_dialog"),
                getResourceByName("csv_import_dialog_warning"),
                getResourceByName("csv_import_dialog_checkbox"),
                autocreate);
        if (!dialog) {
            return;
        } else {
            RedmineManager.SETTINGS.putApplicationSetting(3, String.valueOf(autocreate.get()));
        }
        if (file != null) {
            try {
                List<String> errors = new ArrayList<>();
                // Cells are split on semicolons and the file is read as UTF-8, the same settings
                // chooseFile uses for writing.
                CSVParser parser = new CSVParserBuilder().withSeparator(';').build();
                CSVReader reader = new CSVReaderBuilder(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
                        .withCSVParser(parser)
                        .build();
                // The header row is used only for the custom field name check; data cells are
                // mapped by position through csvFieldMap, not by their titles.
                String[] fields = reader.readNext(); // read header line
                //check if file has all custom fields
                String missingCustomFields = findMissingCustomFields(fields);
                // Missing custom field columns are not fatal: the user may confirm and go on, and
                // declining ends the import before any data row is read.
                if (missingCustomFields != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("%s \n%s\n", getResourceByName("csv_import_following_fields"), missingCustomFields));
                    sb.append(getResourceByName("csv_import_will_have_default_values"));
                    if (!Globals.NOTIFICATION_MANAGER
                            .showConfirmationDialog(getResourceByName("csv_import_warning"),
                                    getResourceByName("csv_import_some_fields_absent"),
                                    sb.toString())) {
                        return;
                    }
                }
                List<RedmineIssue> parsedIssues = new ArrayList<>(); // список спарсеных для последующего импорта, только если нет ошибок
                String[] nextLine;
                // Every row is parsed and validated before any request is sent, so an exception
                // thrown while reading reaches the catch below before the server is contacted.
                while ((nextLine = reader.readNext()) != null) {

                    // first csv column MUST contain issue.ID, if cell not contain ID then we just skip import this line without any errors


                    if (StringUtils.isEmpty(nextLine[0])) {
                        // пропускает строку если нет ID
                        continue;
                    }

                    //current json row
                    RedmineIssueParseResult result = parseIssue(nextLine);
                    //all good, queue to update
                    if (!result.hasErrors()) {
                        // A row that parsed cleanly is queued only when validation finds no
                        // problems; otherwise its warnings are collected and the row is left out.
                        List<String> validationErrors = validateRedmineIssue(result.getRedmineIssue(), nextLine);
                        if (validationErrors.isEmpty()) {
                            parsedIssues.add(result.getRedmineIssue());
                        } else {
                            errors.addAll(validationErrors);
                        }
                    } else {
                        // A row that failed to parse is reported unless it has exactly 14 cells
                        // and every cell the loop checks is blank apart from the history column;
                        // such a row is dropped without a message.
                        boolean err = nextLine.length != 14;

                        if (!err) {
                            // The loop runs up to the number of csvFieldMap entries, not the row
                            // length, so a map with more than 14 entries indexes past a 14-cell
                            // row and ends up in the not-enough-columns message below.
                            for (int idx = 0; idx < csvFieldMap.keySet().size(); idx++) {
                                if (!(nextLine[idx] == null
                                        || "".equals(nextLine[idx])
                                        || idx == CSV_HISTORY_COLUMN)) { // Skip history
                                    err = true;
                                }
                            }
                        }
                        if (err) {
                            errors.addAll(result.getErrors());
                        }
                    }
                }

                // An empty result only raises a notice; importIssuies still runs with the empty
                // list, and that reloads the issue list and shows any collected warnings.
                if (parsedIssues.isEmpty()) {
                    Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("empty_import_file"));
                }
                // The progress maximum is the number of queued issues; importIssuies sets the
                // current value to the remaining count before each request.
                controlToolbar.getUiProgress().setProgressLabelPrefix(getResourceByName("imported"));
                controlToolbar.getUiProgress().setMaxValue(parsedIssues.size());
                controlToolbar.getUiProgress().setVisible(true);
                importIssuies(parsedIssues, errors);
            } catch (Exception e) {
                // Rows shorter than the cells indexed above surface as
                // ArrayIndexOutOfBoundsException and are reported as missing columns; any other
                // failure is logged with its stack trace and shown to the user.
                if (e instanceof ArrayIndexOutOfBoundsException) {
                    Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("emc_import"), Globals.NOTIFICATION_BUNDLE.getString("not_enough_column"));
                } else {
                    logger.error(String.format("Import error! %s", ExceptionUtils.buildStackTrace(e)));
                    Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("emc_import"), e);
                }
            }
        }
    }

    /**
     * Builds one RedmineIssue from a CSV row by walking csvFieldMap and taking cells from left to
     * right. A failing field adds an error to the result and parsing goes on with the next entry,
     * so one row can report several errors.
     */
    private RedmineIssueParseResult parseIssue(String[] record) throws IllegalAccessException {
        RedmineIssue issue = new RedmineIssue();
        RedmineIssueParseResult result = new RedmineIssueParseResult(issue);

        int index = 0;

        // The cell index moves on its own, apart from the map key: most entries take one cell,
        // while an IdName field takes two, id then name. Example: if the second entry is IdName,
        // it reads cells 1 and 2, and the third entry starts at cell 3.
        for (Map.Entry<Integer, Object> entry : csvFieldMap.entrySet()) {
            int key = entry.getKey();
            // Cells past the end of the row become null, which leaves numeric and date fields null
            // and string fields empty.
            String value = (index < record.length) ? record[index++] : null;
            try {
                if (csvFieldMap.get(key) instanceof RedmineCustomField) {
                    this.issueSetCustomField(issue, ((RedmineCustomField) csvFieldMap.get(key)).getId(), unescapeFromImport(value));
                } else {
                    Field field = (Field) csvFieldMap.get(key);
                    // The name cell is read without a bounds check; a row that ends right after
                    // the id cell throws here, and the catch records that as a parse error for
                    // this field. An empty id cell keeps the id null but still keeps the name.
                    if (field.getType().isAssignableFrom(IdName.class)) {
                        // get ID from previous index, and NAME from current index
                        String name = record[index++];
                        IdName idname = new IdName(null, name);
                        if (!StringUtils.isEmpty(value)) {
                            Long id = Long.parseLong(value);
                            idname.setId(id);
                        }
                        field.set(issue, idname);
                    } else if (field.getType().isAssignableFrom(Long.class)) {
                        field.set(issue, StringUtils.isEmpty(value) ? null : Long.valueOf(value));
                    } else if (field.getType().isAssignableFrom(Integer.class)) {
                        field.set(issue, StringUtils.isEmpty(value) ? null : Integer.valueOf(value));
                    } else if (field.getType().isAssignableFrom(String.class)) {
                        // Strings are HTML-decoded, the reverse of escapeToExport; a blank cell
                        // stores an empty string rather than null.
                        field.set(issue, StringUtils.isEmpty(value) ? StringUtils.EMPTY : unescapeFromImport(value));
                    } else if (field.getType().isAssignableFrom(Date.class)) {
                        // The cell is parsed with formatter, read as a local date-time and placed
                        // in the system zone; a blank cell clears the date.
                        if (!StringUtils.isEmpty(value)) {
                            TemporalAccessor ta = formatter.parse(value);
                            LocalDateTime ldt = LocalDateTime.from(ta);
                            Instant instant = ldt.atZone(ZoneId.systemDefault()).toInstant();
                            Date date = Date.from(instant);
                            field.set(issue, date);
                        } else {
                            field.set(issue, null);
                        }
                    }
                }
            } catch (Exception exception) {
                // collect all parse errors into result
                String error = String.format("Unable to parse field with index %d from string: '%s'.", index, StringUtils.join(record, ", "));
                // By this point index has already moved past the cells this entry consumed, so the
                // reported position can be one past the failing cell.
                result.addError(error);
                logger.warn(error);
            }
        }
        return result;
    }

    /**
     * Checks a parsed issue against host data and returns warning strings, or an empty list when
     * it passes. An unknown issue id is a problem only with auto-create off. Status and priority
     * pass when absent or without an id, and otherwise need an id known on the host. A tracker is
     * matched by name. An assignee with a non-zero id must match a user by name or id, or a group
     * by name, unless auto-create is on. The done ratio must lie within 0..100.
     */
    private List<String> validateRedmineIssue(RedmineIssue redmineIssue, String[] record) {
        List<String> errors = new ArrayList<>();
        Optional<RedmineIssue> existIssue = RedmineManager.getInstance().getHostIssues().stream().filter(issue -> issue.getId().equals(redmineIssue.getId())).findFirst();
        boolean issueExist = (redmineIssue.getId() != null && existIssue.isPresent());
        if (!issueExist && !autocreate.get()) {
            String error = String.format("Warning: Issue not exist yet and autocreate is off: '%s'.", StringUtils.join(record, ", "));
            errors.add(error);
        }

        boolean statusIsValid = redmineIssue.getStatus() == null || redmineIssue.getStatus().getId() == null || RedmineManager.getInstance().getHostIssueStatus().stream().anyMatch(status -> status.getId().equals(redmineIssue.getStatus().getId()));
        if (!statusIsValid) {
            String error = String.format("Warning: Status is empty or not exist: '%s'.", StringUtils.join(record, ", "));
            errors.add(error);
        }

        boolean priorityIsValid = redmineIssue.getPriority() == null || redmineIssue.getPriority().getId() == null || RedmineManager.getInstance().getHostIssuePriority().stream().anyMatch(priority -> priority.getId().equals(redmineIssue.getPriority().getId()));
        if (!priorityIsValid) {
            String error = String.format("Warning: Priority is empty or not exist: '%s'.", StringUtils.join(record, ", "));
            errors.add(error);
        }

        boolean trackerIsValid = redmineIssue.getTracker() == null || RedmineManager.getInstance().getHostTrackers().stream().anyMatch(tracker -> tracker.getName().equals(redmineIssue.getTracker().getName()));
        if (!trackerIsValid) {
            String error = String.format("Warning: Tracker is empty or not exist: '%s'.", StringUtils.join(record, ", "));
            errors.add(error);
        }

        // An id of 0, the id registerObservers gives the placeholder user, skips the assignee
        // check just as a missing id does.
        if (redmineIssue.getAssignedTo() != null && redmineIssue.getAssignedTo().getId() != null && redmineIssue.getAssignedTo().getId() != 0) {
            boolean assigneeIsValid = userManager.getUsers().stream().anyMatch(redmineUser -> redmineUser.getName().equals(redmineIssue.getAssignedTo().getName()) || redmineUser.getId() == redmineIssue.getAssignedTo().getId());
            if (!assigneeIsValid) {
                assigneeIsValid = RedmineManager.getInstance().getHostGroups().stream().anyMatch(redmineGroup -> redmineGroup.getName().equals(redmineIssue.getAssignedTo().getName()));
            }

            if (!assigneeIsValid && !autocreate.get()) {
                String error = String.format("Warning: Assignee not exist: '%s'.", StringUtils.join(record, ", "));
                errors.add(error);
            }
        }

        long doneRatio = redmineIssue.getDoneRatio();
        if (doneRatio < MIN_DONE_RATIO || doneRatio > MAX_DONE_RATIO) {
            String error = String.format("Warning: Incorrect \"Done\" value: '%s'.", StringUtils.join(record, ", "));
            errors.add(error);
        }

        return errors;
    }

    /**
     * Returns the names of host custom fields that have no header cell with exactly that title,
     * one per line and without a trailing newline, or null when all are present. Example: missing
     * A and B builds "A\nB\n", and the last character is cut off.
     */
    private String findMissingCustomFields(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (RedmineCustomField hostCustomField : RedmineManager.getInstance().getHostCustomFields()) {
            if (!Arrays.stream(fields).anyMatch(hostCustomField.getName()::equals)) {
                sb.append(hostCustomField.getName());
                sb.append("\n");
            }
        }

        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }

        return null;
    }

    /**
     * Export first lets the user pick fields in ExportFieldChooserController, which receives
     * csvFieldMap; the save dialog opens only from its callback.
     */
    public void exportCSV() {
        createAnnotationMaps();
        chooseFieldsToExport(this::chooseFile);
    }

    private void chooseFieldsToExport(Callback callback) {
        ExportFieldChooserController.show(csvFieldMap, callback);
    }

    private void chooseFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getResourceByName("export_csv_file"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("emc_issues.csv");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        File file = fileChooser.showSaveDialog(this.getScene().getWindow());


        try {
            if (file != null) {

                // The UI stays blocked for the whole paged export; each finishing path of
                // doAsyncExportCSV, and the catch below, calls unblockUI.
                blockUI();
                ICSVWriter writer = new CSVWriterBuilder(new FileWriterWithEncoding(file, "UTF-8"))
                        .withSeparator(';')
                        .build();
                // The header comes from the same csvFieldMap that doAsyncExportCSV walks for each
                // data row.
                String[] csvHeader = OfsUtils.parseFieldsForExport(csvFieldMap, true);
                writer.writeNext(csvHeader);

                // Export starts at page 0 and asks for three table pages per request.
                doAsyncExportCSV(writer, csvHeader, 0, OFSTable.ROWS_PER_PAGE * 3);

            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            unblockUI(false);
            Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("emc_export"), e.getMessage());
        }
    }

    // async paged export; a negative page finishes the export
    private void doAsyncExportCSV(ICSVWriter writer, String[] csvHeader, int page, int perPage) {
        // Pages are chained through callbacks rather than a loop. Each successful page writes its
        // rows and calls this method with page + 1, and an empty or null page calls it with -1.
        // The -1 call closes the writer, unblocks the UI and reports success on the JavaFX thread,
        // while a failed request closes the writer and reports an error instead.
        try {

            if (page < 0) {
                writer.close();

                unblockUI(true);
                Platform.runLater(() -> {
                    logger.warn("Export OK! ");
                    Globals.NOTIFICATION_MANAGER.showInformationDialog(getResourceByName("export_csv")
                            , getResourceByName("export_success")
                            , StringUtils.EMPTY);
                });
            } else {
                RedmineManager.getInstance().requestIssues(
                        page,
                        perPage,
                        true,
                        issueList -> {
                            if (issueList == null || issueList.isEmpty()) {
                                //no more records, stop pagination
                                doAsyncExportCSV(writer, csvHeader, -1, perPage);
                            } else {
                                // Each issue becomes one main row, followed by one extra row per
                                // journal when the header has an "Updated" column.
                                issueList.forEach(issue -> {
                                    List<String> record = new ArrayList<>();
                                    // Cells follow csvFieldMap's iteration order, the same order
                                    // in which parseIssue consumes them.
                                    csvFieldMap.keySet().forEach(key -> {
                                        if (csvFieldMap.get(key) instanceof Field) {
                                            Field field = (Field) csvFieldMap.get(key);
                                            CSVField ann = field.getDeclaredAnnotation(CSVField.class);
                                            // IdName fields produce two cells, id then name,
                                            // matching the two cells parseIssue reads; a null
                                            // value still writes two empty cells so that later
                                            // columns keep their places. If reading the field
                                            // fails, nothing is added and the rest of the row
                                            // moves one place to the left.
                                            if (field.getType().isAssignableFrom(IdName.class)) {
                                                if (ann != null) {
                                                    try {
                                                        IdName idname = (IdName) field.get(issue);
                                                        if (idname != null) {
                                                            record.add(idname.getId() != null ? idname.getId().toString() : "");
                                                            record.add(idname.getName() != null ? idname.getName() : "");
                                                        } else {
                                                            record.add("");
                                                            record.add("");
                                                        }
                                                    } catch (Exception e) {
                                                        logger.warn("Skip write IdName field to CSV file: {}", field);
                                                    }
                                                }
                                            } else if (field.getType().isAssignableFrom(Date.class)) {
                                                try {
                                                    Date date = (Date) field.get(issue);
                                                    if (date != null) {
                                                        // Written with formatter in the system zone, the
                                                        // inverse of the parse in parseIssue.
                                                        Instant instant = Instant.ofEpochMilli(date.getTime());
                                                        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                                                        record.add(dateTime.format(formatter));
                                                    } else {
                                                        record.add("");
                                                    }
                                                } catch (Exception e) {
                                                    logger.warn("Skip write date field to CSV file: {}", field);
                                                }
                                            } else {
                                                try {
                                                    // Other fields use toString plus HTML encoding, and
                                                    // a null value becomes an empty cell.
                                                    record.add(field.get(issue) != null ? escapeToExport(field.get(issue).toString()) : "");
                                                } catch (Exception e) {
                                                    logger.warn("Skip write CSV field: {}", field);
                                                }
                                            }
                                        } else if (csvFieldMap.get(key) instanceof RedmineCustomField) {
                                            RedmineCustomField field = (RedmineCustomField) csvFieldMap.get(key);
                                            // escapeToExport turns a missing custom value into an
                                            // empty cell.
                                            String value = escapeToExport(getCustomFieldValue(issue, field.getId()));
                                            record.add(value);
                                        }
                                    });
                                    // The main row is written before the journal block, so a
                                    // failure in that block still leaves this row in the file; the
                                    // remaining journals of that issue are then skipped and the
                                    // error is logged.
                                    writer.writeNext(record.toArray(new String[0]));
                                    try {
                                        RedmineJournal[] journals = issue.getJournals();
                                        if (journals != null) {
                                            for (RedmineJournal ji : journals) {
                                                RedmineJournal.JournalDetail[] details = ji.getDetails();
                                                StringBuilder sb = new StringBuilder();
                                                String divider = "";
                                                // Each detail becomes "label: 'old' -> 'new'", where
                                                // the label falls back to the detail's property when
                                                // the parsed name is empty; entries after the first
                                                // are joined with " , ".
                                                for (RedmineJournal.JournalDetail detail : JournalCellView.journalDetailsPrepare(details)) {
                                                    String[] strings = JournalDetailCellView.parseDetailToArray(detail);
                                                    sb.append(divider).append(String.format("%s: '%s' -> '%s'",
                                                                    strings[0] == null || strings[0].length() == 0 ? detail.getProperty() : strings[0],
                                                                    escapeToExport(strings[1] == null ? "" : (strings[0] != null && strings[0].equals("description")) ? strings[1] : strings[1]),
                                                                    escapeToExport(strings[2] == null ? "" : (strings[0] != null && strings[0].equals("description")) ? strings[2] : strings[2])
                                                            )
                                                    );
                                                    if (divider.length() == 0) {
                                                        divider = " , ";
                                                    }
                                                }
                                                // Journal rows are written only when the header has
                                                // a column titled exactly "Updated". Each one is as
                                                // many blank cells as the main row has, with only
                                                // that column filled. When "Updated" is not the
                                                // first column, the row's first cell is therefore
                                                // blank, and the import loop skips such rows.
                                                if (Arrays.asList(csvHeader).contains("Updated")) {
                                                    List<String> rec = new ArrayList<>();

                                                    record.forEach(item -> {
                                                        rec.add("");
                                                    });
                                                    int fieldNum = Arrays.asList(csvHeader).indexOf("Updated");
                                                    rec.set(fieldNum,
                                                            String.format("%s, %s:  %s  %s",
                                                                    Globals.DATE_FORMAT.format(ji.getCreatedOn()),
                                                                    ji.getUser().getName(),
                                                                    sb.toString(),
                                                                    ji.getNotes()
                                                            )
                                                    );
                                                    writer.writeNext(rec.toArray(new String[0]));
                                                }
                                            }
                                        }
                                    } catch (Exception journalEx) {
                                        logger.error(journalEx.getMessage());
                                    }
                                });
                                doAsyncExportCSV(writer, csvHeader, page + 1, perPage);
                            }
                        },
                        failureEvent -> {
                            logger.warn("Unable to read records");
                            try {
                                writer.close();
                            } catch (Exception closeEx) {
                                logger.warn(closeEx.getMessage());
                            }
                            unblockUI(true);
                            Platform.runLater(() -> Globals.NOTIFICATION_MANAGER.error(
                                    Globals.NOTIFICATION_BUNDLE.getString("emc_export"), getResourceByName("error_reading_issue_list")));
                        });
            }
        } catch (Exception ex) {

            unblockUI(true);

            logger.error(String.format("Export error! %s", ExceptionUtils.buildStackTrace(ex)));
            Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("emc_export"), ex.getMessage());
        }
    }

    public void createIssue() {
        openNewIssueTab(null, null);
    }

    /**
     * The assignee list takes effect only when it holds exactly one user, who is then preset in
     * the new editor by openNewIssueTab.
     */
    public void createIssue(List<User> assignees) {
        openNewIssueTab(null, false, null, FXCollections.observableArrayList(assignees));
    }

    /**
     * Opens or reselects the editor tab for the table's selected issue; without a selection
     * nothing happens.
     */
    public void editIssue() {
        if (uiTable.getSelectionModel().getSelectedItem() != null) {
            openNewIssueTab(uiTable.getSelectionModel().getSelectedItem(), null);
        }
    }

    public void openIssueFromNotify(RedmineIssue issue) {
        openNewIssueTab(issue, null);
    }

    /**
     * Saves the issue in the selected editor tab; validation errors and pending uploads stop it
     * before any request. Without an edited issue it creates one in the host project, and
     * otherwise it updates the edited issue by id. Both paths close the tab on success, and on
     * failure they reselect it and show an error.
     */
    public void saveIssue() {
        Tab tab = uiTabHolder.getSelectionModel().getSelectedItem();
        Node node = tab != null ? tab.getContent() : null;
        if (node instanceof OFSIssueView issueView) {
            String validate = issueView.validate();
            if (validate != null) {
                Globals.NOTIFICATION_MANAGER.error(validate);
                return;
            }

            // Saving is refused while the editor still reports attachments uploading.
            if (issueView.getUploadingFilesCount() > 0) {
                String alertText = Globals.NOTIFICATION_BUNDLE.getString("can_not_save_issue_while_upload");
                Platform.runLater(() -> Globals.NOTIFICATION_MANAGER.error(alertText));
                return;
            }

            try {
                // The old parent id is read before buildIssue so that refreshParentTabs can still
                // update the tab of the parent the issue was moved away from.
                Long oldValueParentIssueId = issueView.getEditedIssue() == null ? null : issueView.getEditedIssue().getParentIssueId();
                RedmineIssue issue = issueView.buildIssue();

                if (issueView.getEditedIssue() == null) {
                    controlToolbar.getUiProgress().setProgressLabelPrefix(getResourceByName("processed"));
                    controlToolbar.getUiProgress().setVisible(true);
                    issue.setProjectId(RedmineManager.getInstance().getHostProject().getId());

                    RedmineManager.getInstance().createIssue(
                            new RedmineIssueSingle(issue),
                            event -> {
                                controlToolbar.getUiProgress().setVisible(false);
                                RedmineIssueSingle rmis = event.getResult();
                                // Success needs the response to carry an issue with an id; that
                                // host list entry is refreshed first and parent tabs afterwards,
                                // and a response without an id counts as a failure.
                                if (rmis != null && rmis.getIssue() != null && rmis.getIssue().getId() != null) {
                                    RedmineIssue rmi = rmis.getIssue();
                                    // <-- read newly created
                                    RedmineManager.getInstance().updateHostIssueListById(rmi.getId(), iss -> refreshParentTabs(rmi, null));
                                    closeIssueTab(tab);
                                } else {
                                    onIssueSaveFailed(tab);
                                }
                            },
                            event -> onIssueSaveFailed(tab)
                    );
                } else {
                    // Tabs of the new and the previous parent are refreshed only after the update
                    // succeeds.
                    updateIssue(issue, issueView.getEditedIssue().getId(), tab, () -> refreshParentTabs(issueView.getEditedIssue(), oldValueParentIssueId));
                }
            } catch (Exception exception) {
                controlToolbar.getUiProgress().setVisible(false);
                logger.error(ExceptionUtils.buildStackTrace(exception));
                Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("cannot_save_issue"));
            }
        }
    }

    /**
     * Removing a tab from the list does not fire its close request handler, so this method closes
     * the attachment preview windows itself, using the same prefix openNewIssueTab registers,
     * built from the tab's string form.
     */
    private void closeIssueTab(Tab tab) {
        if (tab == null) {
            return;
        }
        // Close any attachment preview windows that were opened on this tab.
        // The prefix uses the Tab's toString().
        String previewWindowsIdPrefix = String.format("%s%s", "attachment_preview", tab);
        Globals.WINDOWS_MANAGER.closeWindowsByIdPrefix(previewWindowsIdPrefix);
        uiTabHolder.getTabs().remove(tab);
        // Going back to NORMAL_TASK also clears the table selection.
        setWorkMode(WorkMode.NORMAL_TASK);
    }

    /**
     * Hides progress, brings the failed editor tab to the front and shows a generic save error.
     */
    private void onIssueSaveFailed(Tab tab) {
        controlToolbar.getUiProgress().setVisible(false);
        if (tab != null) {
            uiTabHolder.getSelectionModel().select(tab);
        }
        Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("cannot_save_issue"));
    }

    /**
     * Updates an existing issue by id and closes its tab on success. The host list is checked
     * first, so an issue deleted meanwhile gives an "already removed" message and no request is
     * sent. On success the table data is refreshed before the callback runs and before the tab
     * closes.
     */
    public void updateIssue(RedmineIssue issue, Long issueId, Tab tab, Runnable callback) {
        // notification in case the issue was already removed
        Optional<RedmineIssue> oldIssueOptional = RedmineManager.getInstance().getHostIssues().stream().filter(p -> p.getId().equals(issueId)).findFirst();
        RedmineIssue oldIssue = oldIssueOptional.orElse(null);
        if (oldIssue == null) {
            Globals.NOTIFICATION_MANAGER.error(getResourceByName("already_removed"));
            return;
        }

        controlToolbar.getUiProgress().setProgressLabelPrefix(getResourceByName("processed"));
        controlToolbar.getUiProgress().setVisible(true);
        EventHandler<RedmineEvent> failureHandler = event -> onIssueSaveFailed(tab);
        RedmineManager.getInstance().updateIssueAndHostIssueList(
                issue,
                issueId,
                event -> {
                    if (controlToolbar != null && controlToolbar.getUiProgress() != null) {
                        controlToolbar.getUiProgress().setVisible(false);
                    }
                    uiTable.updateTableData(); // refresh main table
                    if (callback != null) {
                        callback.run();
                    }
                    closeIssueTab(tab);
                },
                failureHandler,
                null);
    }




    /**
     * Lets the user pick a file, then deletes every host issue, after its own confirmation, before
     * importing; with no host issues the import starts at once. If the user declines the delete or
     * a delete fails, the import never starts, because it is passed as the completion callback.
     */
    public void replaceAllFromCSV() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getResourceByName("import_csv_file"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("emc_issues.csv");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File file = fileChooser.showOpenDialog(this.getScene().getWindow());
        if (file != null) {
            if (!RedmineManager.getInstance().getHostIssues().isEmpty()) {
                deleteAllIssues(() -> importCSV(file));
            } else {
                importCSV(file);
            }
        }
    }

    /*
     * context menu
     */

    public void updateIssuesPropertyByContextMenu(
            User redmineUser,
            RedmineGroup redmineGroup,
            RedmineIssueStatus redmineIssueStatus,
            RedmineIssuePriority redmineIssuePriority,
            RedmineTracker redmineTracker) {
        // Turns the chosen context-menu values into ids for the batch: a user takes precedence
        // over a group, and the other values stay null so those properties are left untouched.
        selectedAssignedUserId = null;
        selectedAssignedGroupId = null;
        selectedStatusId = null;
        selectedPriorityId = null;
        selectedAssignedTrackerId = null;
        if (redmineUser != null) {
            selectedAssignedUserId = (long) redmineUser.getId();
        } else if (redmineGroup != null) {
            selectedAssignedGroupId = redmineGroup.getId();
        }
        if (redmineIssueStatus != null) {
            selectedStatusId = redmineIssueStatus.getId();
        }
        if (redmineIssuePriority != null) {
            selectedPriorityId = redmineIssuePriority.getId();
        }
        if (redmineTracker != null) {
            selectedAssignedTrackerId = redmineTracker.getId();
        }
        // The selection is copied into a list of its own because loopIssueUpdate removes items
        // from it as it goes.
        selectedIssues = new ArrayList<>();
        selectedIssues.addAll(uiTable.getSelectionModel().getSelectedItems());
        controlToolbar.getUiProgress().setProgressLabelPrefix(getResourceByName("processed"));
        controlToolbar.getUiProgress().setMaxValue(selectedIssues.size());
        controlToolbar.getUiProgress().setVisible(true);
        loopIssueUpdate();
    }


    /*
     *  loop navigator for update operations on multiple issues
     */
    private void loopIssueUpdate() {
        // Handles one issue per call and calls itself again from the success callback, so requests
        // run strictly in sequence. Progress shows the count still left, including the issue taken
        // now: three selected issues show 3, 2 and 1.
        if (!selectedIssues.isEmpty()) {
            controlToolbar.getUiProgress().setCurrentValue(selectedIssues.size());
            RedmineIssue issue = selectedIssues.remove(0);
            logger.info("Update issue {}", issue);
            if (selectedAssignedUserId != null) {
                issue.setAssignedToId(selectedAssignedUserId);
            } else if (selectedAssignedGroupId != null) {
                issue.setAssignedToGroupId(selectedAssignedGroupId);
            }
            if (selectedStatusId != null) {
                issue.setStatusId(selectedStatusId);
            }
            if (selectedPriorityId != null) {
                issue.setPriorityId(selectedPriorityId);
            }
            if (selectedAssignedTrackerId != null) {
                issue.setTrackerId(selectedAssignedTrackerId);
            }

            issue.trimBeforeUpdate();

            // No failure handler is passed, so the success callback is the only path that goes on
            // to the next issue.
            RedmineManager.getInstance().updateIssueAndHostIssueList(
                    issue,
                    issue.getId(),
                    event -> {
                        String status = null;
                        String priority = null;
                        if (selectedStatusId != null && issue.getStatus() != null && !issue.getStatus().getId().equals(selectedStatusId)) {
                            status = RedmineManager.getInstance().getHostIssueStatusMap().get(selectedStatusId).getName();
                        }
                        if (selectedPriorityId != null && issue.getPriority() != null && !issue.getPriority().getId().equals(selectedPriorityId)) {
                            priority = RedmineManager.getInstance().getHostIssuePriorityMap().get(selectedPriorityId).getName();
                        }
                        loopIssueUpdate();
                    },
                    null,
                    null);

        } else {
            // With the queue empty, progress is hidden and the table is reloaded once for the
            // whole batch.
            controlToolbar.getUiProgress().setVisible(false);
            uiTable.updateTableData(); // refresh main table
        }
    }


    /**
     * Asks for confirmation showing the number of selected rows, then deletes their ids one by one
     * without a completion callback.
     */
    public void deleteSelectedIssues() {
        boolean dialog = Globals.NOTIFICATION_MANAGER
                .showConfirmationDialog(getResourceByName("confirmation_dialog"),
                        getResourceByName("selected_issues_num", uiTable.getSelectionModel().getSelectedItems().size()),
                        getResourceByName("delete_selected_items"));

        if (dialog) {
            // The ids go into a new mutable list because deleteIssueList removes from it as it
            // goes.
            List<Long> issues = new ArrayList<>();
            uiTable.getSelectionModel().getSelectedItems().forEach(i -> {
                issues.add(i.getId());
            });
            deleteIssueList(issues, null);
        }
    }

    /**
     * Confirms with the total host issue count, then deletes every host issue in sequence;
     * successCallback runs only after the last delete succeeds, and progress is hidden after that.
     */
    public void deleteAllIssues(Callback successCallback) {
        boolean dialog = Globals.NOTIFICATION_MANAGER
                .showConfirmationDialog(getResourceByName("confirmation_dialog"),
                        getResourceByName("total_issues_num", RedmineManager.getInstance().getHostIssues().size()),
                        getResourceByName("delete_all_items"));
        if (dialog) {
            List<Long> issues = new ArrayList<>();
            RedmineManager.getInstance().getHostIssues().forEach(i -> issues.add(i.getId()));
            controlToolbar.getUiProgress().setProgressLabelPrefix(getResourceByName("deleted"));
            controlToolbar.getUiProgress().setMaxValue(issues.size());
            controlToolbar.getUiProgress().setVisible(true);
            deleteIssueList(issues, () -> {
                if (successCallback != null) {
                    successCallback.call();
                }
                controlToolbar.getUiProgress().setVisible(false);
            });
        }
    }

    public void copyIssue() {
        if (uiTable.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        // Opens an editor tab prefilled from the selected issue with makeCopy set, titled as a new
        // issue; if a tab already edits that issue, openNewIssueTab selects it instead.
        openNewIssueTab(uiTable.getSelectionModel().getSelectedItem(), true, null);
    }

    /*
     * /context menu
     */
    public void assignDCUserToIssue(RedmineIssue issue, User user) {
        // Finds the first known user whose name equals the given user's name and sends the issue
        // through importIssuies as a one-item import, so an issue present on the host is merged
        // into its server copy and updated as an imported row would be. When no name matches,
        // nothing is sent.
        userManager.getUsers().stream().filter(rmu -> {
            if (rmu.getName().compareTo(user.getName()) == 0) {
                return true;
            } else {
                return false;
            }
        }).findFirst().ifPresent(c -> {
            // Adding 0L widens the user id to the long that IdName takes.
            issue.setAssignedTo(new IdName(c.getId() + 0L, c.getName()));
            List<RedmineIssue> l = new ArrayList<>();
            l.add(issue);
            importIssuies(l, new ArrayList<>());
        });
    }


    /*
     *  init plugin
     */

    private void init() {
        // Builds the view once: maps first, then the formatter, then the widgets. setWorkMode at
        // the end needs uiBarHolder, uiCenterHolder, uiTable, controlToolbar and uiToolbarCreate
        // to exist already.
        createAnnotationMaps();
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        formatter = builder
                .appendValue(ChronoField.DAY_OF_MONTH)
                .appendLiteral('.')
                .appendValue(ChronoField.MONTH_OF_YEAR)
                .appendLiteral('.')
                .appendValue(ChronoField.YEAR)
                .appendLiteral(' ')
                .appendValue(ChronoField.HOUR_OF_DAY)
                .appendLiteral(':')
                .appendText(ChronoField.MINUTE_OF_HOUR, TextStyle.NARROW_STANDALONE)
                .toFormatter();

        uiTable = new OFSTable(this);

        uiItemUsers = new OFSBarUser(this);
        uiItemGroups = new OFSBarGroup(this);

        // Right-hand accordion of the group and user bars, with the user bar open at start;
        // setWorkMode forwards each mode to these panes.
        uiBarHolder = new Accordion();
        uiBarHolder.setPrefWidth(260);
        uiBarHolder.getPanes().addAll(uiItemGroups, uiItemUsers);
        uiBarHolder.setExpandedPane(uiItemUsers);
        BorderPane.setAlignment(uiBarHolder, Pos.TOP_LEFT);

        uiItemUsers.getStyleClass().add("ofs-right-titled-pane");
        uiItemGroups.getStyleClass().add("ofs-right-titled-pane");

        uiTabHolder = new TabPane();
        uiTabHolder.setTabMaxWidth(150);
        // From here on, tab changes drive the work mode through uiTableInvalidationListener.
        uiTabHolder.getSelectionModel().selectedIndexProperty().addListener(uiTableInvalidationListener);

        // issues list tab
        Tab tabIssuesList = new Tab(getResourceByName("issue_list"));
        // The table tab cannot be closed and stays at index 0, which openNewIssueTab relies on
        // when it inserts editor tabs from index 1.
        tabIssuesList.setClosable(false);
        tabIssuesList.setContent(uiTable);
        tabIssuesList.getStyleClass().add("ofs-first-header-tab");
        uiTabHolder.getTabs().add(tabIssuesList);

        uiCenterHolder = new BorderPane();
        uiCenterHolder.setCenter(uiTabHolder);

        uiOfsFilter = new OFSFilter(this);
        uiCenterHolder.setTop(uiOfsFilter);

        controlToolbar = new ControlToolbar(this);

        // Toolbar shown in create and edit modes. Save runs saveIssue, and cancel removes the
        // selected editor tab without saving; removing it changes the selection, which resets the
        // work mode through the tab listener.
        ToolbarButton uiSaveIssue = new ToolbarButton("save_issue", (ActionEvent event) -> saveIssue());
        ToolbarButton uiCancelChangeIssue = new ToolbarButton("cancel", (ActionEvent event) -> {
            Tab tab = uiTabHolder.getSelectionModel().getSelectedItem();
            Node node = tab != null ? tab.getContent() : null;
            if (node instanceof OFSIssueView) {
                uiTabHolder.getTabs().remove(tab);
            }
        });
        uiToolbarCreate = new ToolBar(uiCancelChangeIssue, uiSaveIssue);
        uiToolbarCreate.getStyleClass().add("background");
        // RIGHT_TO_LEFT lays the buttons out starting from the right edge.
        uiToolbarCreate.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // main layout
        BorderPane uiMainBox = new BorderPane();
        uiMainBox.setRight(uiBarHolder);
        uiMainBox.setCenter(uiCenterHolder);

        getChildren().addAll(uiMainBox);
        setWorkMode(WorkMode.NORMAL_TASK);
        // The view starts blocked, and the loading layer stays until some caller runs unblockUI.
        blockUI(); // block UI, wait for connection
    }

    /**
     * Tears the view down: after the scheduler stops, children, maps, widgets, the tab listener
     * and both handlers are released and nulled in this order. Every step shares one try block
     * whose exceptions are ignored, so a failure ends the remaining steps without any report.
     */
    public void free() {
        try {
            // Stop the user-refresh scheduler so no pending refresh runs after the view is freed.
            userRefreshScheduler.shutdownNow();

            getChildren().clear();

            csvFieldMap.clear();
            csvFieldMap = null;
            issueFieldMap.clear();
            issueFieldMap = null;
            formatter = null;
            uiTable.free();
            uiTable = null;
            uiItemUsers.free();
            uiItemUsers = null;
            uiItemGroups.free();
            uiItemGroups = null;
            if (uiTabHolder != null && uiTabHolder.getSelectionModel() != null && uiTabHolder.getSelectionModel().selectedIndexProperty() != null) {
                uiTabHolder.getSelectionModel().selectedIndexProperty().removeListener(uiTableInvalidationListener);
            }
            uiTableInvalidationListener = null;
            uiTabHolder = null;
            uiCenterHolder = null;
            uiOfsFilter.free();
            uiOfsFilter = null;
            controlToolbar.free();
            controlToolbar = null;
            uiToolbarCreate = null;

            ((RestServiceEventHandler) restServiceResultHandler).free();
            restServiceResultHandler = null;
            ((OfsPluginEventHandler) ofsHandler).free();
            ofsHandler = null;
        } catch (Exception ignored) {
        }
    }


    /*
     *  on Start Event  Controller  component
     */

    public OFSTable getOfsTable() {
        return uiTable;
    }

    /**
     * Rebuilds csvFieldMap and issueFieldMap from RedmineIssue's declared fields by reflection,
     * making each field accessible. A CSVField annotation maps its column to the field, except one
     * named "CustomFields", which expands into one entry per host custom field at consecutive
     * columns. Example: with column 13 and three host custom fields, the keys are 13, 14 and 15.
     * The result depends on the host custom fields loaded at call time.
     */
    private void createAnnotationMaps() {
        csvFieldMap.clear();
        issueFieldMap.clear();
        for (Field field : RedmineIssue.class.getDeclaredFields()) {
            field.setAccessible(true);
            issueFieldMap.put(field.getName(), field);
            CSVField ann = field.getDeclaredAnnotation(CSVField.class);
            if (ann != null) {
                if (!ann.name().equals("CustomFields")) {
                    csvFieldMap.put(ann.column(), field);
                } else {
                    int index = 0;
                    for (RedmineCustomField redmineCustomField : RedmineManager.getInstance().getHostCustomFields()) {
                        csvFieldMap.put(ann.column() + index, redmineCustomField);
                        index++;
                    }
                }
            }
            IssueFilterField filterAnnotation = field.getDeclaredAnnotation(IssueFilterField.class);
            if (filterAnnotation != null) {
                issueFilterFieldMap.put(filterAnnotation, field);
            }
        }
    }

    /**
     * when issues and others info will downloaded from server
     */
    public void onOkInit() {
        // Called once host data has arrived: the group bar gets the host groups and the issue list
        // is requested.
        uiItemGroups.getMainListUI().setItems(RedmineManager.getInstance().getHostGroups());
        RedmineManager.getInstance().readIssueList();
    }


    /**
     * when we received new issues portion
     */
    public void onOkResult() {
        // update issue sorted list
        uiTable.updateListSort();
    }


    /*
     *  utils
     */

    public void openNewIssueTab(RedmineIssue issue, Long parentIssueId) {
        openNewIssueTab(issue, false, parentIssueId);
    }

    public TabPane getUiTabHolder() {
        return uiTabHolder;
    }

    private void openNewIssueTab(RedmineIssue issue, boolean makeCopy, Long parentIssueId) {
        openNewIssueTab(issue, makeCopy, parentIssueId, null);
    }

    private void openNewIssueTab(RedmineIssue issue, boolean makeCopy, Long parentIssueId, ObservableList<User> assignees) {
        // An existing editor tab whose edited issue has the same id is reselected instead of
        // opening a second one; this holds for copies as well, and a null issue never matches.
        Optional<Tab> newTab = uiTabHolder.getTabs().stream().filter(p -> (p.getContent() instanceof OFSIssueView) && (((OFSIssueView) p.getContent()).getEditedIssue() != null) && issue != null && ((OFSIssueView) p.getContent()).getEditedIssue().getId().equals(issue.getId())).findFirst();
        if (newTab.isPresent()) {
            uiTabHolder.getSelectionModel().select(newTab.get());
        } else {
            OFSIssueView issueView = new OFSIssueView(this, parentIssueId);
            // A single assignee is preset in the editor; any other count, including none, presets
            // nobody.
            if (assignees != null && assignees.size() == 1) {
                issueView.updateIssueViewByIssue(issue, makeCopy, assignees.get(0));
            } else {
                issueView.updateIssueViewByIssue(issue, makeCopy, null);
            }
            // Tabs for an existing issue are titled with its number, while new issues and copies
            // get the new-issue title.
            Tab tab = new Tab(issue != null && !makeCopy ? getResourceByName("issue_num", issue.getId()) : getResourceByName("new_issue"));
            tab.setContent(issueView);
            // Wire tab close to the attachment preview window manager in case this tab opens one.
            String previewWindowsIdPrefix = String.format("%s%s", "attachment_preview", tab);
            // Closing the tab from its close button also closes any attachment previews registered
            // under this tab's id prefix.
            tab.setOnCloseRequest(event -> Globals.WINDOWS_MANAGER.closeWindowsByIdPrefix(previewWindowsIdPrefix));
            // Editor tabs go right after the table tab by default. With a parent id, the index
            // becomes the parent tab's index plus one: for tabs [table, A, P, B] with P as the
            // parent, it counts 2 and 3, stops at P and inserts at 3, just after P. With no
            // matching parent the count passes the tab count, and the clamp appends the tab at the
            // end.
            int newIndex = 1;
            if (parentIssueId != null) {
                for (Tab itemtab : uiTabHolder.getTabs()) {
                    if (!(itemtab.getContent() instanceof OFSIssueView)) {
                        newIndex++;
                    } else if (((OFSIssueView) itemtab.getContent()).getEditedIssue() != null
                            && parentIssueId.equals(((OFSIssueView) itemtab.getContent()).getEditedIssue().getId())) {
                        break;
                    } else {
                        newIndex++;
                    }
                }
            }
            newIndex = Math.min(newIndex, uiTabHolder.getTabs().size());
            uiTabHolder.getTabs().add(newIndex, tab);
            uiTabHolder.getSelectionModel().select(newIndex);
        }
    }

    /**
     * Deletes ids strictly one at a time, taking them from the front of the given list, which must
     * be mutable. Each success updates local state and recurses; once the list is empty, progress
     * is hidden, the toolbar is re-enabled and successCallback runs. A failed delete only
     * re-enables the toolbar, which ends the chain without the callback.
     */
    private void deleteIssueList(List<Long> deletedIssueIds, Callback successCallback) {
        if (!deletedIssueIds.isEmpty()) {
            controlToolbar.setDisable(true);
            Long id = deletedIssueIds.remove(0);
            RedmineManager.getInstance().deleteIssue(
                    id,
                    event -> {
                        // update host issue list
                        RedmineManager.getInstance().getHostIssues().stream().filter(rmi -> Objects.equals(rmi.getId(), id)).findFirst().ifPresent(c -> {
                            // The deleted issue's own parent id is passed as the old parent, so
                            // any tab editing that parent reloads its children.
                            RedmineManager.getInstance().getHostIssues().remove(c);
                            refreshParentTabs(c, c.getParentIssueId());
                        });
                        // clear parent
                        RedmineManager.getInstance().getHostIssues().stream().filter(rmi -> Objects.equals(rmi.getParentIssueId(), id)).forEach(c -> {
                            // Children of the deleted issue get parent id 0 locally and the change
                            // is sent to the server; an error there is only logged and does not
                            // stop the delete chain.
                            c.setParentIssueId(0L);
                            c.setParentIssueId(0L);
                            RedmineManager.getInstance().updateIssue(new RedmineIssueSingle(c), c.getId(), updateEvent -> {
                                if (updateEvent.getEventType().equals(RedmineEvent.SERVICE_ERROR)) {
                                    logger.info(updateEvent.toString());
                                }
                            });
                        });
                        // update number of records
                        controlToolbar.getUiProgress().setCurrentValue(RedmineManager.getInstance().getHostIssues().size());
                        // The next delete is requested before the toolbar is re-enabled here; that
                        // next round disables it again at once.
                        deleteIssueList(deletedIssueIds, successCallback);
                        controlToolbar.setDisable(false);
                    },
                    event -> controlToolbar.setDisable(false));
        } else {
            controlToolbar.getUiProgress().setVisible(false);
            controlToolbar.setDisable(false);
            if (successCallback != null) {
                successCallback.call();
            }
        }
    }

    /**
     * Stores the mode, forwards it to each bar pane in the accordion and picks the bottom toolbar:
     * NORMAL_TASK shows controlToolbar and clears the table selection, CREATE_TASK and EDIT_TASK
     * show the save and cancel toolbar, and other modes leave the bottom as it is.
     */
    private void setWorkMode(WorkMode workMode) {
        currentWorkMode = workMode;
        for (Node node : uiBarHolder.getPanes()) {
            if (node instanceof OFSBarPane) {
                ((OFSBarPane) node).setWorkMode(workMode);
            }
        }
        switch (workMode) {
            case NORMAL_TASK:
                uiCenterHolder.setBottom(controlToolbar);
                uiTable.getSelectionModel().clearSelection();
                break;
            case CREATE_TASK:
            case EDIT_TASK:
                uiCenterHolder.setBottom(uiToolbarCreate);
                break;
            default:
                break;
        }
    }

    /**
     * Imports queued issues strictly one at a time, each step started from the previous step's
     * success callback. A row whose id exists on the host is merged into a fresh server copy and
     * updated; otherwise, with auto-create on, it is checked and created, and with auto-create off
     * it is skipped. A failed request re-enables the toolbar and ends the chain, while an empty
     * queue reloads the issue list and shows the collected errors.
     */
    private void importIssuies(List<RedmineIssue> importIssueList, List<String> errors) {
        if (!importIssueList.isEmpty()) {
            controlToolbar.setDisable(true);
            // Progress shows the remaining count, including this issue.
            controlToolbar.getUiProgress().setCurrentValue(importIssueList.size());
            RedmineIssue importedIssue = importIssueList.remove(0);

            Optional<RedmineIssue> existIssue = RedmineManager.getInstance().getHostIssues().stream()
                    .filter(i -> i.getId().equals(importedIssue.getId()))
                    .findFirst();

            // For an existing issue the server copy is read first, so columns left blank in the
            // CSV keep their stored values.
            if (importedIssue.getId() != null && existIssue.isPresent()) {
                RedmineManager.getInstance().readIssue(
                        importedIssue.getId(),
                        readEvent -> {
                            RedmineIssue savedIssue = ((RedmineIssueSingle) readEvent.getResult()).getIssue();
                            // Merge rules for each csvFieldMap entry. An IdName value whose field
                            // has a companion "<name>_id" field (for example status with
                            // status_id) sets that id, either from the id cell or, for
                            // TRACKER-typed columns, by tracker name; the IdName field itself is
                            // then cleared. Other values overwrite only when non-null and not an
                            // empty string. Custom fields are copied whatever their value.
                            csvFieldMap.forEach((key, item) -> {
                                try {
                                    if (item instanceof Field) {
                                        Field field = (Field) item;
                                        Object obj = field.get(importedIssue);

                                        //down IdName map  to ID
                                        String idkey = field.getName().concat("_id");

                                        // fill up id fields of issues, but not names
                                        if (obj instanceof IdName && issueFieldMap.containsKey(idkey)) {
                                            IdName idname = (IdName) obj;
                                            if (idname.getId() != null) {
                                                updateId(savedIssue, idkey, idname.getId());
                                            } else if (idname.getName() != null && !idname.getName().isEmpty()) {
                                                String name = idname.getName();
                                                CSVField.CSVMapType type = field.getDeclaredAnnotation(CSVField.class).type();
                                                if (type.equals(CSVField.CSVMapType.TRACKER)) {
                                                    RedmineManager.getInstance().getHostTrackers()
                                                            .stream()
                                                            .filter(tracker -> tracker.getName().equals(name))
                                                            .findFirst()
                                                            .ifPresent(c -> updateId(savedIssue, idkey, c.getId()));
                                                }
                                            }
                                            field.set(savedIssue, null);
                                        } else if (obj != null
                                                && !(obj instanceof String && ((String) obj).isEmpty())) {
                                            field.set(savedIssue, obj);
                                        }
                                    } else {
                                        if (item instanceof RedmineCustomField) {
                                            String importedValue = getCustomFieldValue(importedIssue, ((RedmineCustomField) item).getId());
                                            issueSetCustomField(savedIssue, ((RedmineCustomField) item).getId(), importedValue);
                                        }
                                    }
                                } catch (Exception ex) {
                                    String error = "Error: Skip update field " + item + " for issue " + savedIssue.getId();
                                    errors.add(error);
                                    logger.warn(error);
                                }

                            });

                            // The id is kept aside and passed separately to the update call, so
                            // the body carries none; the project is cleared as well before
                            // trimBeforeUpdate.
                            Long iid = savedIssue.getId();
                            savedIssue.setId(null);
                            //no need to import attachments files; the merged custom fields are sent
                            savedIssue.setAttachments(null);
                            // reset project
                            savedIssue.setProject(null);
                            savedIssue.trimBeforeUpdate();

                            RedmineManager.getInstance().updateIssueAndHostIssueList(
                                    savedIssue,
                                    iid,
                                    updateEvent -> {
                                        RedmineIssueSingle ris = (RedmineIssueSingle) updateEvent.getResult();
                                        RedmineIssue ri = ris.getIssue();
                                        String status = null;
                                        String priority = null;
                                        if (ri.getStatus() != null && ri.getStatus().getId() != null
                                                && !ri.getStatus().getId().equals(existIssue.get().getStatus().getId())) {
                                            status = RedmineManager.getInstance().getHostIssueStatusMap().get(ri.getStatus().getId()).getName();
                                        }
                                        if (ri.getPriority() != null && ri.getPriority().getId() != null
                                                && !ri.getPriority().getId().equals(existIssue.get().getPriority().getId())) {
                                            priority = RedmineManager.getInstance().getHostIssuePriorityMap().get(ri.getPriority().getId()).getName();
                                        }
                                        importIssuies(importIssueList, errors);
                                    },
                                    event -> controlToolbar.setDisable(false),
                                    null);
                        },
                        event -> controlToolbar.setDisable(false));
            } else if (autocreate.get()) {
                // A created issue needs a status id known on the host; a missing or unknown one
                // records an error and moves on to the next issue rather than ending the import.
                if (importedIssue.getStatus().getId() == null) {
                    String error = String.format("Error: Unable to create issue. Empty status id: '%s'.", importedIssue.getSubject());
                    errors.add(error);
                    importIssuies(importIssueList, errors);
                    return;
                }

                long statusId = importedIssue.getStatus().getId();
                if (RedmineManager.getInstance().getHostIssueStatusMap().containsKey(statusId)) {
                    importedIssue.setStatusId(importedIssue.getStatus().getId());
                } else {
                    String error = String.format("Error: Unable to create issue. Wrong status id: %d.", statusId);
                    errors.add(error);
                    importIssuies(importIssueList, errors);
                    return;
                }
                // Tracker: a given id must exist on the host. Without an id the tracker is looked
                // up by exact name and left unset when nothing matches, and an absent tracker is
                // not an error.
                if (importedIssue.getTracker() != null) {
                    if (importedIssue.getTracker().getId() != null) {
                        long trackerId = importedIssue.getTracker().getId();
                        if (!RedmineManager.getInstance().getHostTrackersMap().containsKey(trackerId)) {
                            String error = String.format("Error: Unable to create issue. Wrong tracker id: %d.", trackerId);
                            errors.add(error);
                            importIssuies(importIssueList, errors);
                            return;
                        } else {
                            importedIssue.setTrackerId(importedIssue.getTracker().getId());
                        }
                    } else {
                        RedmineManager.getInstance().getHostTrackersMap().values().stream().filter(tracker -> {
                            if (tracker.getName().compareTo(importedIssue.getTracker().getName()) == 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst().ifPresent(c -> importedIssue.setTrackerId(c.getId()));
                    }
                }
                // A priority id, when present, must exist on the host; an absent id is accepted as
                // it is.
                if (importedIssue.getPriority().getId() != null) {
                    long priorityId = importedIssue.getPriority().getId();
                    if (!RedmineManager.getInstance().getHostIssuePriorityMap().containsKey(priorityId)) {
                        String error = String.format("Error: Unable to create issue. Wrong priority id: %d.", priorityId);
                        errors.add(error);
                        importIssuies(importIssueList, errors);
                        return;
                    } else {
                        importedIssue.setPriorityId(importedIssue.getPriority().getId());
                    }
                }
                // Assignment: a positive user id takes precedence over a positive group id, and a
                // null id counts as 0.
                if (importedIssue.getAssignedTo().getId() != null || (importedIssue.getAssignedToGroup() != null && importedIssue.getAssignedToGroup().getId() != null)) {
                    long assigneeId = importedIssue.getAssignedTo().getId() == null ? 0 : importedIssue.getAssignedTo().getId();
                    long idGroup = importedIssue.getAssignedToGroup() == null || importedIssue.getAssignedToGroup().getId() == null ? 0 : importedIssue.getAssignedToGroup().getId();
                    if (assigneeId > 0) {
                        importedIssue.setAssignedToId(importedIssue.getAssignedTo().getId());
                    } else if (idGroup > 0) {
                        importedIssue.setAssignedToGroupId(idGroup);
                    } else if (!autocreate.get()) {
                        String error = String.format("Error: Unable to create issue. Wrong assignee id: %d.", assigneeId);
                        errors.add(error);
                        importIssuies(importIssueList, errors);
                        return;
                    }
                }
                // set  main redmine project id
                importedIssue.setProjectId(RedmineManager.getInstance().getHostProject().getId());
                // An empty subject is replaced by a fixed prompt text, so the create request
                // always carries a subject.
                if (importedIssue.getSubject() == null || importedIssue.getSubject().isEmpty()) {
                    importedIssue.setSubject("Please set subject!");
                }
                importedIssue.trimBeforeUpdate();
                RedmineManager.getInstance().createIssue(
                        new RedmineIssueSingle(importedIssue),
                        event -> {
                            RedmineIssueSingle rmis = event.getResult();
                            RedmineIssue rmi = rmis.getIssue();
                            // A response without an issue stops the import with an error and hides
                            // progress; the errors collected so far are not shown.
                            if (rmi != null) {
                                logger.info("OK create new issue #{}", rmi.getId());
                                importIssuies(importIssueList, errors);
                            } else {
                                logger.error("Import error: {}", rmis);
                                Globals.NOTIFICATION_MANAGER.error("Import error!");
                                controlToolbar.setDisable(false);
                                controlToolbar.getUiProgress().setVisible(false);
                            }
                        },
                        event -> controlToolbar.setDisable(false));
            } else {
                // An unknown issue with auto-create off is skipped without adding a new error.
                importIssuies(importIssueList, errors);
            }
        } else {
            // With the queue empty, the host issue list is reloaded from the server once, after
            // all requests.
            RedmineManager.getInstance().readIssueList();
            controlToolbar.getUiProgress().setVisible(false);
            controlToolbar.setDisable(false);
            if (!errors.isEmpty()) {
                showErrors(errors);
            }
        }
    }

    /**
     * Sets a field found by name in issueFieldMap; access and argument errors are only logged, so
     * an id of the wrong type leaves the field as it was.
     */
    private void updateId(RedmineIssue issue, String idkey, Long id) {
        logger.info("updateId(): {}/{}", idkey, id);
        try {
            issueFieldMap
                    .get(idkey)
                    .set(issue, id);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            logger.warn(e.toString());
        }
    }

    /**
     * New visible users are appended and indexed at once; users already indexed only trigger a
     * coalesced widget refresh, and the stored object stays in place.
     */
    private void updateUserList(User user) {
        // Updates of known users are coalesced into a single widget refresh;
        // the Map lookup decides add-vs-update.
        if (commonUserById.containsKey(user.getId())) {
            userListRefresher.request();
        } else {
            commonUserList.add(user);
            commonUserById.put(user.getId(), user);
        }
    }

    /**
     * Runs on the JavaFX thread after a coalesced request and returns early once free has nulled
     * the widgets. Otherwise it pushes the whole user list to the user bar and to each open issue
     * editor.
     */
    private void refreshUserWidgets() {
        if (uiItemUsers == null || uiTabHolder == null) return;
        uiItemUsers.onUserListUpdated(commonUserList);
        uiTabHolder.getTabs().forEach(t -> {
            if (t.getContent() instanceof OFSIssueView) {
                OFSIssueView issueView = (OFSIssueView) t.getContent();
                issueView.onUserListUpdated(commonUserList);
            }
        });
    }

    @Override
    public void registerObservers() {
        // Registers for user events, resets the list to the placeholder plus the users visible
        // now, sets name order and starts listening for connection data. The list and the id index
        // are filled together so that later add events can tell new users from known ones.
        userManager.registerUserObserver(this);

        commonUserList.clear();
        commonUserById.clear();
        // "none user" element, used with marking, when user want remove link to another item (issue/task on current example)
        User placeholder = new User() {{
            setName(" --");
            setId(0);
        }};
        // The placeholder name starts with a space, which sorts before letters and digits under
        // UC's name order, so the placeholder heads the sorted list.
        commonUserList.add(placeholder);
        commonUserById.put(placeholder.getId(), placeholder);

        // index visible users by id and add them to the list
        for (User visibleUser : userManager.getVisibleUsers()) {
            commonUserById.put(visibleUser.getId(), visibleUser);
        }
        commonUserList.addAll(userManager.getVisibleUsers());

        sortedUserList.setComparator(UC);

        ConnectionPlugin.getConnectionService().addListener(this);
    }

    @Override
    public void unregisterObservers() {
        // Reverses registerObservers and also asks RedmineManager to clear its collections.
        userManager.unregisterUserObserver(this);

        commonUserList.clear();
        commonUserById.clear();
        RedmineManager.getInstance().clearCollections();

        ConnectionPlugin.getConnectionService().removeListener(this);
    }

    // BEGIN model observer overrides

    @Override
    public void onUsersAdded(Collection<User> users) {
        // Handles each visible user on its own through onUserAdded, unlike onUsersIngested, which
        // batches them.
        users.forEach(user -> {
            if (user.isVisible()) {
                onUserAdded(user);
            }
        });
    }

    @Override
    public void onUsersIngested(Collection<User> users) {
        // Bulk add: build the new-users list up front and emit one addAll call so
        // FilteredList/SortedList only process a single update event.
        List<User> fresh = new ArrayList<>(users.size());
        // Records whether any incoming visible user was already indexed, so that one coalesced
        // refresh covers all of them. A user id that appears twice in the batch is added once, and
        // the repeat sets this flag.
        boolean known = false;
        for (User user : users) {
            if (!user.isVisible()) {
                continue;
            }
            if (commonUserById.containsKey(user.getId())) {
                known = true;
                continue;
            }
            commonUserById.put(user.getId(), user);
            fresh.add(user);
        }
        if (!fresh.isEmpty()) {
            commonUserList.addAll(fresh);
        }
        // Already known users are refreshed through the coalescing refresher.
        if (known) {
            userListRefresher.request();
        }
    }

    @Override
    public void onUserAdded(User user) {
        if (user.isVisible()) {
            updateUserList(user);
        }
    }

    @Override
    public void onUserUpdated(User user) {
        // Updates take the same add-or-refresh path, so an update for a visible user not seen
        // before adds that user.
        if (user.isVisible()) {
            updateUserList(user);
        }
    }

    @Override
    public void onUserRemoved(User user) {
        // Only users reported as visible are removed, and removal matches by id in both the list
        // and the index.
        if (user.isVisible()) {
            commonUserList.removeIf(p -> p.getId() == user.getId());
            commonUserById.remove(user.getId());
        }
    }

    // END model observer overrides

    private void showErrors(List<String> errors) {
        // Shows every collected import warning and error in one dialog, one per line.
        String title = getResourceByName("import_warning");
        String contentText = getResourceByName("import_warning_coours");
        Globals.NOTIFICATION_MANAGER.warning(title,
                contentText,
                StringUtils.join(errors, "\n")
        );
    }

    public synchronized void blockUI() {
        // Adds the loading overlay over the view; a second call while one is shown does nothing.
        if (blockLayer != null) {
            return;
        }

        blockLayer = new BlockLayer(getResourceByName("loading"));
        getChildren().add(blockLayer);
    }

    public synchronized void unblockUI(boolean thenFocus) {
        // Removal is posted to the JavaFX thread and blockLayer is reset only there, so blockUI
        // calls made before that task runs find the old layer and do nothing. With thenFocus, the
        // main stage is de-iconified and set always-on-top, and a later runLater task clears that
        // again, which brings the stage to the front.
        if (blockLayer == null) {
            return;
        }
        Platform.runLater(() -> {
            try {
                if (thenFocus) {
                    if (Globals.APP.getStage().isIconified())
                        Globals.APP.getStage().setIconified(false);
                    Globals.APP.getStage().setAlwaysOnTop(true);
                    Platform.runLater(() -> Globals.APP.getStage().setAlwaysOnTop(false));
                }
                getChildren().remove(blockLayer);
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
            blockLayer = null;
        });
    }

    public void refreshParentTabs(RedmineIssue issue, Long oldParentIssueId) {
        // On the JavaFX thread, updates open editor tabs affected by the issue's parent link. When
        // the issue has a parent id, tabs editing that parent or the old parent reload their
        // children field. When no old parent id is given, every editor tab with an edited issue
        // gets updateParentField with the issue's parent id. A null issue does nothing.
        if (issue == null) {
            return;
        }
        Platform.runLater(() -> {
            TabPane uiTabHolder = getUiTabHolder();
            for (Tab itemtab : uiTabHolder.getTabs()) {
                if (itemtab.getContent() instanceof OFSIssueView
                        && ((OFSIssueView) itemtab.getContent()).getEditedIssue() != null) {

                    Long tabEditedId = ((OFSIssueView) itemtab.getContent()).getEditedIssue().getId();
                    if (issue.getParentIssueId() != null
                            && (issue.getParentIssueId().equals(tabEditedId)
                            || (oldParentIssueId != null && oldParentIssueId.equals(tabEditedId)))) {
                        ((OFSIssueView) itemtab.getContent()).updateChildrenField();
                    }
                    if (oldParentIssueId == null) {
                        ((OFSIssueView) itemtab.getContent()).updateParentField(issue.getParentIssueId());
                    }

                }
            }
        });
    }

    /**
     * Appends a new entry for the id in place of an existing entry with the same id.
     */
    private void issueSetCustomField(RedmineIssue issue, Long id, String value) {
        // Any entry with the same id is removed before the new one is appended, so the updated
        // field moves to the end of the array; a null array starts out empty.
        List<RedmineCustomField> redmineCustomFieldsList = new ArrayList<>();
        if (issue.getCustomFields() != null) {
            redmineCustomFieldsList.addAll(Arrays.asList(issue.getCustomFields()));
        }
        redmineCustomFieldsList.removeIf(field -> id.equals(field.getId()));
        redmineCustomFieldsList.add(new RedmineCustomField(id, value));
        RedmineCustomField[] customFields = new RedmineCustomField[redmineCustomFieldsList.size()];
        for (int i = 0; i < redmineCustomFieldsList.size(); i++) {
            customFields[i] = redmineCustomFieldsList.get(i);
        }
        issue.setCustomFields(customFields);
    }

    private String getCustomFieldValue(RedmineIssue issue, Long id) {
        // Returns the value of the first custom field with this id, or null when the issue has no
        // custom fields or lacks this id.
        if (issue.getCustomFields() != null) {
            for (RedmineCustomField redmineCustomField : issue.getCustomFields()) {
                if (redmineCustomField.getId().equals(id)) {
                    return redmineCustomField.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Exported CSV values are HTML-encoded; imported values are decoded back.
     */
    private String escapeToExport(String value) {
        return value == null ? "" : ExportUtils.encodeHtml(value);
    }

    private String unescapeFromImport(String value) {
        return ExportUtils.decodeHtml(value);
    }


    /*
     * client connection events
     */

    @Override
    public void onDataReceived(String type, String data) {
        // Dispatches connection data by type, and each case resolves issue ids through
        // processIssueById; unknown types are ignored.
        switch (type) {
            case "issue_create":
                // Created issue: the host list entry is fetched by id, then a personal
                // notification goes out when the issue is assigned to the current user and a
                // broadcast one otherwise, and the table is told of the addition.
                processIssueById(data, (issueId, notify, text) -> {
                    RedmineManager.getInstance().updateHostIssueListById(
                            issueId,
                            issue -> {
                                try {
                                    if (notify) {
                                        // ObjectUtils.compare treats a null assignee id as
                                        // smaller, so unassigned issues take the broadcast branch.
                                        if (ObjectUtils.compare(issue.getAssignedToId(), (long) Globals.SERVICE.getUserManager().getCurrentUser().getId()) == 0) {
                                            makeNotification(IssueEntity.IssueEventType.CREATE_NEW_ISSUE, issue);
                                        } else {
                                            makeNotification(IssueEntity.IssueEventType.CREATE_NEW_ISSUE_BROADCAST, issue);
                                        }
                                    }
                                    plugin.getView().getOfsTable().issueIsAddedNotice(issue);
                                } catch (Exception ex) {
                                    logger.error(String.format("IMPORT LINE ERROR!  %s  %s", issue, Globals.SERVICE.getUserManager().getCurrentUser()));
                                }
                            });
                });
                break;

            case "issue_delete":
                processIssueById(data, (issueId, notify, text) -> {
                    // The host issue is looked up before deleteIssueList removes it, so the
                    // notification still has its data.
                    RedmineIssue hostIssue = RedmineManager.getInstance().getHostIssueById(issueId);
                    plugin.getView().getOfsTable().issueIsRemovedNotice(issueId);
                    // deleteIssueList sends a delete request for this id as well; Arrays.asList is
                    // wrapped in an ArrayList because deleteIssueList removes from the list it
                    // gets.
                    deleteIssueList(
                            new ArrayList<>(Arrays.asList(issueId)),
                            () -> {
                                if (notify) {
                                    makeNotification(IssueEntity.IssueEventType.REMOVE_ISSUE_BROADCAST, hostIssue);
                                }
                            }
                    );
                });
                break;

            case "issue_update":
                processIssueById(data, (issueId, notify, text) -> {
                    // Updated issue: after the host entry is refreshed, any open editor for that
                    // id reloads itself, and a broadcast notification carries the changed-field
                    // text.
                    RedmineManager.getInstance().updateHostIssueListById(
                            issueId,
                            issue -> {
                                uiTabHolder.getTabs().forEach(a -> {
                                    if (a.getContent() instanceof OFSIssueView) {
                                        OFSIssueView ofsView = (OFSIssueView) a.getContent();
                                        if (ofsView.getEditedIssue() != null && ofsView.getEditedIssue().getId() != null) {
                                            if (ofsView.getEditedIssue().getId().equals(issueId)) {
                                                ofsView.updateIssueView(issueId);
                                            }
                                        }
                                    }
                                });
                                if (notify) {
                                    makeNotification(IssueEntity.IssueEventType.EDIT_EXIST_ISSUE_BROADCAST, issue, text);
                                }
                            });
                });
                break;
            default:
        }
    }

    private void makeNotification(IssueEntity.IssueEventType type, RedmineIssue issue) {
        makeNotification(type, issue, null);
    }

    private void makeNotification(IssueEntity.IssueEventType type, RedmineIssue issue, String text) {
        // Null issues are dropped, such as a delete message for an id missing from the host list.
        if (issue == null) {
            return;
        }
        IssueEntity entity = new IssueEntity(issue,
                type,
                text);
        Globals.SERVICE.getTrayNotifications().showNotify(entity);
    }

    private void processIssueById(String data, TriConsumer<Long, Boolean, String> handler) {
        // Accepts two payload forms. A JSON array of ids notifies for each id with no text: for
        // example, [5, 7] calls the handler for 5 and for 7 with notify true. Anything the array
        // parse rejects is read as an IssueNotify object, where each listed id is handled with
        // notify true only when notify fields exist, and text holds one "name > value" line per
        // field. Ids already handled before the array form fails are not undone when the fallback
        // runs.
        try {
            JsonArray jsonArray = new JsonParser().parse(data).getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                handler.accept(jsonArray.get(i).getAsLong(), true, null);
            }
        } catch (Exception ex) {
            try {
                IssueNotify entity = gson.fromJson(data, IssueNotify.class);
                for (int i = 0; i < entity.getId().size(); i++) {
                    String text = null;
                    if (entity.getNotifyFields() != null && entity.getNotifyFields().size() > 0) {
                        StringBuilder s = new StringBuilder();
                        entity.getNotifyFields().forEach(e -> {
                            s.append(e.getFieldName());
                            s.append(" > ");
                            s.append(e.getValue());
                            s.append("\n");
                        });
                        text = s.toString();
                    }
                    handler.accept(
                            entity.getId().get(i),
                            entity.getNotifyFields() != null && entity.getNotifyFields().size() > 0,
                            text
                    );
                }
            } catch (Exception exception) {
                // Payloads that neither form can parse are only logged.
                logger.warn(String.format("I cannot parse data '%s' of notification.", data));
            }
        }
    }

    public OFSTable getUiTable() {
        return uiTable;
    }

    public void hideToolBarAsInvalid() {
        // Disables, hides and detaches the save and cancel toolbar; a later setWorkMode for create
        // or edit puts it back at the bottom, still disabled and hidden.
        uiToolbarCreate.setDisable(true);
        uiToolbarCreate.setVisible(false);
        uiCenterHolder.setBottom(null);
    }

    public String getVisibleColumns() {
        // Column visibility is kept by the owning plugin, and this view only forwards to it.
        return plugin.getVisibleColumns();
    }

    public void updateVisibleColumns(String visibleColumns) {
        plugin.updateVisibleColumns(visibleColumns);
    }

    public void updateVisibleColumnsOnEnabled() {
        uiTable.updateVisibleColumns();
    }
}
