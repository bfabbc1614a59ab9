/*
 * Keeps one shared cache of Redmine host data for the plugin and sends every Redmine REST call
 * through a new RedmineRESTService made by getService. initManager clears the caches, stores the
 * host and port, and builds the naming data. It then starts a chain of GET steps: priorities,
 * custom fields, statuses, roles, host project, trackers, and groups with their details. The chain
 * ends in init_finish, which marks the manager READY and sends OK_INIT. Until then, every public
 * request method returns at its isReadyToUse check. Responses are parsed with Gson and sent back
 * on the FX thread, and the cached lists and id maps are rebuilt by their setters.
 */
package norvivex.plugins.ofsV3.redmine;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.ofsV3.OFSProjectSettings;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.OfsV3Settings;
import norvivex.plugins.ofsV3.model.RedmineSettings;
import norvivex.plugins.ofsV3.redmine.bean.IdName;
import norvivex.plugins.ofsV3.redmine.bean.IssueFilterObject;
import norvivex.plugins.ofsV3.redmine.bean.RedmineAbstractModel;
import norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments;
import norvivex.plugins.ofsV3.redmine.bean.RedmineCustomField;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroup;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroupAddUsers;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroupList;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroupSingle;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssuePriority;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssueStatus;
import norvivex.plugins.ofsV3.redmine.bean.RedmineMembership;
import norvivex.plugins.ofsV3.redmine.bean.RedmineProject;
import norvivex.plugins.ofsV3.redmine.bean.RedmineRole;
import norvivex.plugins.ofsV3.redmine.bean.RedmineTracker;
import norvivex.plugins.ofsV3.redmine.bean.RedmineUserSingle;
import norvivex.plugins.ofsV3.redmine.requests.GetIssueCountRequest;
import norvivex.plugins.ofsV3.redmine.requests.GetIssueListRequest;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;
import norvivex.service.ConnectionSettings;
import norvivex.service.NorvivexService;
import norvivex.service.request.Method;
import norvivex.ui.dialogs.StaticDialogsNames;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public class RedmineManager {

    // Application setting slots 0 and 1 of this settings object hold the Redmine host and port.
    // initManager writes them and then reads them back to build redmineHost.
    public final static OfsV3Settings SETTINGS = NorvivexDC.SETTINGS.getSettings(OfsV3Settings.class);
    private final static Logger logger = LoggerFactory.getLogger(RedmineManager.class.getName());
    // Taken from Globals.SERVICE when the class loads. It supplies the current user for rmNames,
    // for the author of issues made by the short createIssue overload, and for the null check
    // there.
    private final static NorvivexService.UserManager userManager = Globals.SERVICE.getUserManager();
    private static final String DEFAULT_PORT = "65001";

    // Returns SingletonHolder.instance, which stays null until SingletonHolder.reInit has run.
    // checkNewUrgentIssues, updateIssueAndHostIssueList and updateIssueAssignee reach the caches
    // through this call rather than through this, so they expect this object to be the one reInit
    // created.
    public static RedmineManager getInstance() {
        return SingletonHolder.instance;
    }

    // One Gson instance serves two jobs: parsing every response body in getService, and reading
    // and writing OFSProjectSettings as the host project's description.
    static Gson gson = new Gson();
    // Read once when the manager is built. init_getCustomFields keeps only the custom fields whose
    // server id equals this value, so a manager made before the connection knows its server
    // filters by that earlier id.
    private int serverId = ConnectionPlugin.getConnectionService().getServerId();
    // Only init_finish sets READY, and initManager puts it back to NOTREADY on every call. Every
    // public request method checks it through isReadyToUse.
    private ManagerState managerState = ManagerState.NOTREADY;
    private OFSProjectSettings ofsProjectSettings;
    private ObservableList<RedmineProject> hostSubprojects;
    // Wrapped as a synchronized observable list. The table and the issue read paths add to it and
    // remove from it, and lookups scan it in order.
    private final ObservableList<RedmineIssue> hostIssues = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    // Written only through setIssueCount. No request in this class updates it.
    private long hostIssueCount = 0;
    private final ObservableList<RedmineTracker> hostTrackers = FXCollections.observableArrayList();
    // Each list that has a companion id map gets that map rebuilt by its setter. Such a map is
    // null until its setter first runs, so callers of its getter must handle null before
    // initialization reaches that step.
    private HashMap<Long, RedmineTracker> hostTrackersMap;
    private final ObservableList<RedmineCustomField> hostCustomFields = FXCollections.observableArrayList();
    private HashMap<Long, RedmineCustomField> hostCustomFieldsMap;
    // Maps a tracker id to the custom fields that name that tracker. It is filled only by
    // setHostCustomFields and is null before that.
    private HashMap<Long, List<RedmineCustomField>> hostCustomFieldsByTrackers;
    private final ObservableList<RedmineGroup> hostGroups = FXCollections.observableArrayList();
    // Unlike the other maps, this one is final and created eagerly, so clearCollections and
    // setHostGroups can clear it at any time.
    private final HashMap<Long, RedmineGroup> hostGroupsMap = new HashMap<>();
    private final ObservableList<RedmineIssuePriority> hostIssuePriority = FXCollections.observableArrayList();
    private HashMap<Long, RedmineIssuePriority> hostIssuePriorityMap;
    private final ObservableList<RedmineIssueStatus> hostIssueStatus = FXCollections.observableArrayList();
    private HashMap<Long, RedmineIssueStatus> hostIssueStatusMap;
    // init_getRoles replaces this list with a new instance rather than refilling it. Anyone
    // holding the earlier list will not see roles loaded later, and it stays null if the roles
    // response had none.
    private ObservableList<RedmineRole> hostRoles;
    private String redmineHost;

    public int getServerId() {
        return serverId;
    }

    public DCRedmineNames getRmNames() {
        return rmNames;
    }

    // Built in initManager from the connection server, port and current user name.
    // init_checkHostProject reads the host project name from it.
    private DCRedmineNames rmNames;

    public RedmineProject getHostProject() {
        return hostProject;
    }

    // Set only when init_checkHostProject finds a project whose name matches. Its description
    // carries the OFS project settings as JSON.
    private RedmineProject hostProject;

    public ManagerState getManagerState() {
        return managerState;
    }

    public OFSProjectSettings getOFSProjectSettings() {
        return ofsProjectSettings;
    }

    public ObservableList<RedmineProject> getHostSubprojects() {
        return hostSubprojects;
    }

    public ObservableList<RedmineIssue> getHostIssues() {
        return hostIssues;
    }

    // Scans the cached issues in order and returns the first one whose id matches, or null if none
    // does. setIssues uses it to find the copy to replace.
    public RedmineIssue getHostIssueById(long id) {
        for (RedmineIssue hostIssue : hostIssues) {
            if (hostIssue.getId() == id) {
                return hostIssue;
            }
        }
        return null;
    }

    public long getIssueCount() {
        return hostIssueCount;
    }

    // Returns the value it has just stored, so a caller can assign and read in one expression.
    public long setIssueCount(long newCount) {
        hostIssueCount = newCount;
        return hostIssueCount;
    }

    public ObservableList<RedmineTracker> getHostTrackers() {
        return hostTrackers;
    }

    // Refills the observable list item by item, so listeners see one clear followed by one add per
    // tracker. The map is replaced with a new instance. If two trackers share an id, both stay in
    // the list but the map keeps the later one.
    public void setHostTrackers(ObservableList<RedmineTracker> hostTrackers) {
        this.hostTrackers.clear();
        hostTrackersMap = new HashMap<>(hostTrackers.size());
        for (RedmineTracker customField : hostTrackers) {
            this.hostTrackers.add(customField);
            hostTrackersMap.put(customField.getId(), customField);
        }
    }

    public HashMap<Long, RedmineTracker> getHostTrackersMap() {
        return hostTrackersMap;
    }

    public ObservableList<RedmineCustomField> getHostCustomFields() {
        return hostCustomFields;
    }

    // Builds three views from one pass: the list, the id map, and the tracker index. For example,
    // field A with trackers [1,2] and field B with trackers [2] give {1:[A], 2:[A,B]}. A field
    // with null trackers is in the list and the map but under no tracker. The indexOf guard stops
    // the same field being listed twice under one tracker.
    public void setHostCustomFields(ObservableList<RedmineCustomField> hostCustomFields) {
        this.hostCustomFields.clear();
        this.hostCustomFieldsByTrackers = new HashMap<>();
        hostCustomFieldsMap = new HashMap<>(hostCustomFields.size());
        for (RedmineCustomField customField : hostCustomFields) {
            this.hostCustomFields.add(customField);
            hostCustomFieldsMap.put(customField.getId(), customField);
            if (customField.getTrackers() != null) {
                for (IdName idName : customField.getTrackers()) {
                    if (!hostCustomFieldsByTrackers.containsKey(idName.getId())) {
                        hostCustomFieldsByTrackers.put(idName.getId(), new ArrayList<>());
                    }

                    if (hostCustomFieldsByTrackers.get(idName.getId()).indexOf(customField) == -1) {
                        hostCustomFieldsByTrackers.get(idName.getId()).add(customField);
                    }
                }
            }
        }
    }

    public HashMap<Long, RedmineCustomField> getHostCustomFieldsMap() {
        return hostCustomFieldsMap;
    }

    public HashMap<Long, List<RedmineCustomField>> getHostCustomFieldsByTrackers() {
        return hostCustomFieldsByTrackers;
    }

    public ObservableList<RedmineGroup> getHostGroups() {
        return hostGroups;
    }

    // The argument is the parameter, not the field, and it is read after the field list has been
    // cleared. The map is rebuilt from that same argument, so the list and the map always hold the
    // same groups.
    public void setHostGroups(ObservableList<RedmineGroup> hostGroups) {
        hostGroupsMap.clear();
        getHostGroups().clear();
        getHostGroups().addAll(hostGroups);
        hostGroups.forEach(rg ->
                hostGroupsMap.put(rg.getId(), rg));
    }

    public HashMap<Long, RedmineGroup> getHostGroupsMap() {
        return hostGroupsMap;
    }

    public ObservableList<RedmineIssuePriority> getHostIssuePriority() {
        return hostIssuePriority;
    }

    // Follows the same pattern as setHostTrackers: the list is refilled in the given order and the
    // map is replaced. createIssue treats the first priority in this order as the default.
    public void setHostIssuePriority(ObservableList<RedmineIssuePriority> hostIssuePriority) {
        this.hostIssuePriority.clear();
        this.hostIssuePriorityMap = new HashMap<>(hostIssuePriority.size());
        for (RedmineIssuePriority priority : hostIssuePriority) {
            this.hostIssuePriority.add(priority);
            this.hostIssuePriorityMap.put(priority.getId(), priority);
        }
    }

    public HashMap<Long, RedmineIssuePriority> getHostIssuePriorityMap() {
        return hostIssuePriorityMap;
    }

    public ObservableList<RedmineIssueStatus> getHostIssueStatus() {
        return hostIssueStatus;
    }

    // The status order matters in two places: createIssue uses the first status as the default,
    // and checkNewUrgentIssues takes the smallest status id as the state of a new issue.
    public void setHostIssueStatus(ObservableList<RedmineIssueStatus> hostIssueStatus) {
        this.hostIssueStatus.clear();
        this.hostIssueStatusMap = new HashMap<>(hostIssueStatus.size());
        for (RedmineIssueStatus status : hostIssueStatus) {
            this.hostIssueStatus.add(status);
            this.hostIssueStatusMap.put(status.getId(), status);
        }
    }

    public HashMap<Long, RedmineIssueStatus> getHostIssueStatusMap() {
        return hostIssueStatusMap;
    }

    public ObservableList<RedmineRole> getHostRoles() {
        return hostRoles;
    }

    public String getRedmineHost() {
        return redmineHost;
    }

    // Set by initManager. It receives OK_INIT at the end of the chain, and the SERVICE_ERROR
    // events that stop the chain at the priorities, custom fields or statuses step.
    private EventHandler<RedmineEvent> resultHandler;
    // Called once the filtered custom fields have been stored during initialization. If none is
    // registered, nothing is called.
    private Callback updateCustomFieldsListEvent;

    public void setOnUpdateCustomFieldsList(Callback call) {
        updateCustomFieldsListEvent = call;
    }

    // Each call makes a new service bound to this manager with its success and failure handling
    // already wired. Callers then set the command, method, ids and handlers before starting it. If
    // a caller calls setOnFailed itself, the default failure wiring here is replaced.
    private RedmineRESTService getService() {
        RedmineRESTService service = new RedmineRESTService(this);
        service.setOnSucceeded(httpResponse -> {
            try {
                // The body is read line by line and joined without line breaks, which keeps JSON
                // intact. It is parsed into the command's model class before the status is
                // checked, so an error body that cannot be parsed goes to the catch path instead.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                RedmineAbstractModel result = (RedmineAbstractModel) gson.fromJson(response.toString(), service.getCommand().getClazz());

                // Handlers always run on the FX thread. On an OK result a temporary handler takes
                // priority, and only one of tempHandler and resultHandler receives OK_RESULT. A
                // non-OK result goes only to failureHandler, so a request without one reports
                // nothing.
                Platform.runLater(() -> {
                    if (service.isOKResult()) {
                        if (service.getTempHandler() != null) {
                            service.getTempHandler().handle(new RedmineEvent(RedmineEvent.OK_RESULT, result));
                        } else if (service.getResultHandler() != null) {
                            service.getResultHandler().handle(new RedmineEvent(RedmineEvent.OK_RESULT, result));
                        }
                    } else {
                        if (service.getFailureHandler() != null)
                            service.getFailureHandler().handle(new RedmineEvent(RedmineEvent.SERVICE_ERROR));
                    }
                });
            } catch (Exception ex) {
                // A read or parse error is logged and reported to the request as a service error.
                logger.error(String.format("RedmineRESTService getService error: " + ex.getMessage()));
                // On a read or parse failure, failureHandler is tried first and resultHandler only
                // when there is no failureHandler. updateIssueAssignee relies on this to hear
                // about errors through its resultHandler.
                Platform.runLater(() -> {
                    if (service.getFailureHandler() != null)
                        service.getFailureHandler().handle(new RedmineEvent(RedmineEvent.SERVICE_ERROR));
                    else if (service.getResultHandler() != null)
                        service.getResultHandler().handle(new RedmineEvent(RedmineEvent.SERVICE_ERROR));
                });
            }
        });
        service.setOnFailed(event -> {
            if (service.getFailureHandler() != null)
                service.getFailureHandler().handle(new RedmineEvent(RedmineEvent.SERVICE_ERROR));
        });
        return service;
    }

    // Initialization can be run again: it resets the state and the caches first, then rebuilds the
    // URL settings and names before starting the load chain. If it returns early because of
    // missing settings, the state stays NOTREADY, so all later requests are refused.
    @SuppressWarnings("MagicNumber")
    public void initManager(EventHandler<RedmineEvent> resultHandler) {
        this.resultHandler = resultHandler;
        managerState = ManagerState.NOTREADY;
        // clear collections for repeated calling
        clearCollections();
        try {
            // getRedmineUri returns null when the URL is malformed. Calling getHost on that null
            // throws the NullPointerException caught below, which ends initialization.
            URL url = getRedmineUri();
            SETTINGS.putApplicationSetting(0, url.getHost());
            // URL.getPort gives -1 when the URL carries no explicit port, and that value would
            // then be stored and used in redmineHost.
            SETTINGS.putApplicationSetting(1, Integer.toString(url.getPort()));
        } catch (NullPointerException e) {
            logger.error(String.format("Missed EMC settings! %s", ExceptionUtils.buildStackTrace(e)));
            Globals.NOTIFICATION_MANAGER.error("Missed EMC settings!");
            return;
        }

        redmineHost = "https://".concat(SETTINGS.getApplicationSetting(0)).concat(":").
                concat(SETTINGS.getApplicationSetting(1)).concat("/");

        // ConnectionSettings keeps the server in slot 1 and the port in slot 0, which is the
        // opposite order to the Redmine slots in SETTINGS.
        ConnectionSettings cs = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        String server = cs.getApplicationSetting(1);
        String port = cs.getApplicationSetting(0);
        String userDC = userManager.getCurrentUser().getName();
        rmNames = new DCRedmineNames(server, port, userDC);
        checkUserState();
    }

    // With a connection token already present, the load chain starts right away on the calling
    // thread. Without one, a background thread checks every 500 ms. It gives up silently if the
    // service disconnects, and otherwise starts the chain from that background thread.
    private void checkUserState() {
        String token = ConnectionPlugin.getConnectionService().getToken();
        if (StringUtils.isNotBlank(token))
            init_getPriorities();
        else {
            // wait for the connection token, give up when disconnected
            Thread thread = new Thread(() -> {
                while (!StringUtils.isNotBlank(ConnectionPlugin.getConnectionService().getToken())) {
                    if (!Globals.SERVICE.isConnected())
                        return;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged. The loop keeps polling until a token
                        // appears or the connection drops.
                        logger.error(e.getMessage());
                    }
                }
                init_getPriorities();
            });
            thread.start();
        }
    }

    // Clears every cached list and the group map. It does not touch the tracker, custom field,
    // priority or status maps, the roles, hostProject or hostSubprojects; those keep their old
    // values until the load chain replaces them.
    public void clearCollections() {
        getHostIssues().clear();
        getHostCustomFields().clear();
        getHostTrackers().clear();
        getHostGroups().clear();
        getHostIssuePriority().clear();
        getHostIssueStatus().clear();
        if (getHostGroupsMap() != null) {
            getHostGroupsMap().clear();
        }
    }

    private URL getRedmineUri() {
        URL url = null;
        try {
            String uriString = getRedmineUriString();
            url = new URL(uriString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private String getRedmineUriString() {
        // The address comes from the host and port the connection service currently reports.
        String uriString = String.format("https://%s:%s", ConnectionPlugin.getConnectionService().getHost(), ConnectionPlugin.getConnectionService().getPort());
        if (StringUtils.isBlank(uriString)) {
            String server = SETTINGS.getApplicationSetting(0);
            String port = SETTINGS.getApplicationSetting(1);
            if (StringUtils.isBlank(server) || StringUtils.isBlank(port)) {
                ConnectionSettings connectionSettings = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
                server = connectionSettings.getApplicationSetting(1);
                port = DEFAULT_PORT;
                logger.error("Missed EMC settings!");
                Globals.NOTIFICATION_MANAGER.error(String.format("Missed EMC settings: redmine url. Default: %s", String.format("https://%s:%s/", server, port)));
            }
            uriString = String.format("https://%s:%s/", server, port);
        }
        return uriString;
    }

    /**
     * Initial read system data from redmine.<br>
     * - issue priorities<br>
     * - custom fields<br>
     * - issue statuses<br>
     * - roles<br>
     * - parent-host project<br>
     * - project trackers<br>
     * - groups<br>
     */
    private void init_getPriorities() {
        // Step one of the load chain. Each step sends a single GET request and starts the next
        // step from its handler, so only one request is in flight at a time.
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.ISSUE_PRIORITIES);
        // A FAULT_INIT event re-sends the same priorities request with the same handler on the FX
        // thread. The timer cancels itself on its first run, which happens at once, so each
        // FAULT_INIT causes a single retry.
        service.setResultHandler(event -> {
            if (event.getEventType().equals(RedmineEvent.FAULT_INIT)) {
                EventHandler<RedmineEvent> th = service.getResultHandler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(() -> {
                            timer.cancel();
                            service.setRequestMethod(Method.GET);
                            service.setCommand(RedmineRESTCommand.ISSUE_PRIORITIES);
                            service.setResultHandler(th);
                            service.restart();
                        });
                    }
                }, 0, 1000);
                return;
            }
            // A SERVICE_ERROR delivered here is passed to the init handler and stops the chain, so
            // the manager stays NOTREADY.
            if (event.getEventType().equals(RedmineEvent.SERVICE_ERROR)) {
                logger.error("Error getting ISSUE_PRIORITIES: " + event.toString());
                resultHandler.handle(event);
            } else {
                RedmineIssuePriority.RedmineIssuePriorityList priorities = event.getResult();
                if (priorities.getIssuePriorities() != null) {
                    setHostIssuePriority(FXCollections.observableArrayList(priorities.getIssuePriorities()));
                } else {
                    logger.error("issue_priorities=null");
                }
                init_getCustomFields();
            }
        });
        // A transport failure is only logged and the chain goes on, leaving the priority caches
        // empty.
        service.setOnFailed(event -> {
            logger.error(String.format("Failed to init_getPriorities. Reason: %s", event));
            init_getCustomFields();
        });
        service.restart();
    }

    private void init_getCustomFields() {
        logger.debug("Loading custom fields...");
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.CUSTOM_FIELDS);
        // Null entries and fields from other servers are dropped. For example, with serverId 3 and
        // fields whose server ids are 3, 5 and 3, two fields are kept. An empty result still
        // replaces the cache.
        service.setResultHandler(event -> {
            if (event.getEventType().equals(RedmineEvent.SERVICE_ERROR)) {
                logger.error("Error getting CUSTOM_FIELDS: " + event.toString());
                resultHandler.handle(event);
            } else {
                logger.debug("Custom field list OK!");
                RedmineCustomField.RedmineCustomFieldList customFields = event.getResult();
                List<RedmineCustomField> filtered = new ArrayList<>();
                if (customFields.getCustomFields() != null) {
                    for (RedmineCustomField rcf : customFields.getCustomFields()) {
                        if (rcf != null) {
                            if (rcf.getServerId() == serverId) {
                                filtered.add(rcf);
                            }
                        }
                    }
                }
                // The listener is called only after the list, the map and the tracker index have
                // all been rebuilt, so it can read any of the three.
                setHostCustomFields(FXCollections.observableArrayList(filtered));
                if (updateCustomFieldsListEvent != null) {
                    updateCustomFieldsListEvent.call();
                }
                init_getStatuses();
            }
        });
        service.setOnFailed(event -> {
            logger.error(String.format("Failed to init_getCustomFields. Reason: %s", event));
            init_getStatuses();
        });
        service.start();
    }

    private void init_getStatuses() {
        logger.debug("Loading statuses...");
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.ISSUE_STATUSES);
        // A null status array leaves the cache as clearCollections left it. Without statuses,
        // createIssue sends a null status and checkNewUrgentIssues matches no issue.
        service.setResultHandler(event -> {
            if (event.getEventType().equals(RedmineEvent.SERVICE_ERROR)) {
                logger.error("Error getting ISSUE_STATUSES: " + event.toString());
                resultHandler.handle(event);
            } else {
                logger.debug("Status list OK!");
                RedmineIssueStatus.RedmineIssueStatuses status = event.getResult();
                if (status.getIssueStatuses() != null) {
                    setHostIssueStatus(FXCollections.observableArrayList(status.getIssueStatuses()));
                } else {
                    logger.error("issue_statuses=null");
                }
                init_getRoles();
            }
        });
        service.setOnFailed(event -> {
            logger.error(String.format("Failed to init_getStatuses. Reason: %s", event));
            init_getRoles();
        });
        service.start();
    }

    private void init_getRoles() {
        logger.debug("Loading roles...");
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.ROLES);
        // The roles response goes straight to the next step. There is no SERVICE_ERROR branch
        // here.
        service.setResultHandler(event -> {
            logger.debug("Roles list OK!");
            RedmineRole.RedmineRoleList roles = event.getResult();
            if (roles.getRoles() != null) {
                hostRoles = FXCollections.observableArrayList(roles.getRoles());
            } else {
                logger.error("roles=null");
            }
            init_checkHostProject();
        });
        service.setOnFailed(event -> {
            logger.error(String.format("Failed to init_getRoles. Reason: %s", event));
            init_checkHostProject();
        });
        service.start();
    }

    // Finds the host project by name and reads its settings and child projects. Trackers are
    // included in the project data, and a single page request defined by URLPage(0, 100) is sent,
    // with no further pages fetched.
    private void init_checkHostProject() {
        logger.debug("Loading projects...");
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.PROJECTS);
        service.setPropertyInclude(Include.TRACKERS);
        service.setUrlPage(new URLPage(0, 100));
        service.setResultHandler(event -> {
            logger.debug("Project list OK! Find host project...");
            boolean hostProjectFound = false;
            RedmineProject.RedmineProjectList projectList = event.getResult();
            if (projectList != null) {
                if (projectList.getProjects() != null) {
                    for (RedmineProject project : projectList.getProjects()) {
                        // The name must match exactly, character for character, and the first
                        // matching project wins.
                        if (project.getName().compareTo(rmNames.getRmHostProject()) == 0) {
                            logger.debug("Project found!");
                            hostProjectFound = true;
                            hostProject = project;
                            // An empty or missing description parses to null. Default settings are
                            // then used, so getOFSProjectSettings is never null once a host
                            // project has been found.
                            ofsProjectSettings = gson.fromJson(hostProject.getDescription(), OFSProjectSettings.class);
                            if (ofsProjectSettings == null) {
                                ofsProjectSettings = new OFSProjectSettings();
                            }
                            break;
                        }
                    }
                } else
                    logger.error("projects=null");
            }
            // When no project matches, the chain ends here. init_finish never runs, the state
            // stays NOTREADY, and the init handler gets no event. The user sees a warning, the UI
            // is unblocked and the toolbar is marked invalid.
            if (!hostProjectFound) {
                logger.error("Project not found! " + rmNames.getRmHostProject() + " ...");
                Globals.NOTIFICATION_MANAGER.warning(String.format(OfsV3Plugin.getResourceByName("project_not_found"), rmNames.getRmHostProject()));
                blockUI(false);
                OfsV3Plugin plugin = Globals.SERVICE.getPluginManager().getPlugin(OfsV3Plugin.class);
                OfsV3PluginView view = plugin.getView();
                if (view == null)
                    return;
                view.hideToolBarAsInvalid();
            } else {
                // Only direct children are kept. For example, with host id 7, a project whose
                // parent is 7 is kept and one whose parent is 9 is not.
                hostSubprojects = FXCollections.observableArrayList();
                for (RedmineProject rp : projectList.getProjects()) {
                    if (rp.getParent() != null && hostProject.getId() != null) {
                        if (rp.getParent().getId().longValue() == hostProject.getId().intValue())
                            hostSubprojects.add(rp);
                    }
                }
                logger.debug("Founded subrojects: " + hostSubprojects.size() + ". Load full user list...");
                init_getTrackers();
            }
        });
        // A transport failure still goes on to load trackers and groups and can finish
        // initialization, with hostProject left null. Issue requests that check hostProject then
        // refuse or skip.
        service.setOnFailed(event -> {
            logger.error(String.format("Failed to init_checkHostProject. Reason: %s", event));
            init_getTrackers();
        });
        service.restart();
    }

    private void init_getTrackers() {
        logger.debug("Loading trackers...");
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.TRACKERS);
        service.setResultHandler(event -> {
            logger.debug("Trackers list OK!");
            RedmineTracker.RedmineTrackerList trackers = event.getResult();
            // When the response has no trackers, the cache keeps what clearCollections left, which
            // is empty on a first run.
            if ((trackers != null) && (trackers.getTrackers() != null)) {
                setHostTrackers(FXCollections.observableArrayList(trackers.getTrackers()));
            }
            init_getGroups(true, null);
        });
        service.setOnFailed(event -> {
            logger.error(String.format("Failed to init_getTrackers. Reason: %s", event));
            init_getGroups(true, null);
        });
        service.start();
    }

    /**
     * Last phase of initialization.<br>
     * Search group list and read full info.<br>
     * Store full group list in local storage array {@link #hostGroups}
     *
     * @param isInitmode   indicates that current step is initialization or group list updated
     * @param tempHandler  object to handle event in same step
     */
    private void init_getGroups(boolean isInitmode, EventHandler<RedmineEvent> tempHandler) { // step 1: get list of
        // groups
        RedmineRESTService service = getService();
        // Sends GROUPS. A non-empty list is passed on to init_detaliseGroup as a mutable copy. An
        // empty or missing list clears the group cache and calls init_finish.
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.GROUPS);
        service.setResultHandler(event -> {
            RedmineGroupList groups = event.getResult();
            if ((groups != null) && (groups.getGroups() != null) && groups.getGroups().length > 0)
                init_detaliseGroup(isInitmode, tempHandler, new ArrayList<>(Arrays.asList(groups.getGroups())), new ArrayList<>());
            else {
                setHostGroups(FXCollections.observableArrayList());
                init_finish();
            }
        });
        // A failed group list request still finishes initialization, leaving the group cache as it
        // was.
        service.setOnFailed(event -> {
            logger.error(String.format("Failed to init_getGroups. Reason: %s", event));
            init_finish();
        });
        service.restart();
    }

    /**
     * Recursively execute loading each group of incoming groupList and all associated users.<br>
     * Store full group list in local storage array {@link #hostGroups}<br>
     * Result of passed groupList store in groupFullList<br>
     * Result of execute method call after all data is loaded
     *
     * @param isInitmode    indicates that current step is initialization or group list updated
     * @param tempHandler   object to handle event after fully loading group list & user list of each group
     * @param groupList     incoming list to load full info
     * @param groupFullList fully loaded groups
     */
    private void init_detaliseGroup(boolean isInitmode, EventHandler<RedmineEvent> tempHandler, List<RedmineGroup> groupList, List<RedmineGroup> groupFullList) {
        // Works through the list as a callback chain rather than a loop. Each detail request
        // starts only after the previous one has answered, so the call stack does not grow. The
        // list passed in is used up as it goes.
        if (groupList.size() > 0) {
            RedmineGroup rg = groupList.remove(0);
            RedmineRESTService service = getService();
            service.setRequestMethod(Method.GET);
            service.setCommand(RedmineRESTCommand.GROUP);
            service.setId1(rg.getId());
            service.setPropertyInclude(Include.MEMBERSHIPS, Include.USERS);
            service.setTempHandler(event -> {
                RedmineGroupSingle rgs = event.getResult();
                // The detail response only decides whether the group is kept; the summary group
                // from the list is what gets stored. For example, with groups A, B and C where B's
                // detail has no users, the stored groups are A and C.
                if ((rgs != null) && (rgs.getRedmineGroup() != null) && (rgs.getRedmineGroup().getUsers() != null)) {
                    groupFullList.add(rg);
                    init_detaliseGroup(isInitmode, tempHandler, groupList, groupFullList);
                } else {
                    logger.debug("Skip empty group " + rg.getName());
                    init_detaliseGroup(isInitmode, tempHandler, groupList, groupFullList);
                }
            });
            // A failed detail request skips that group and moves on to the next one.
            service.setOnFailed(event -> {
                logger.error(String.format("Failed to get %s. Reason: %s", rg.getName(), event));
                init_detaliseGroup(isInitmode, tempHandler, groupList, groupFullList);
            });
            service.restart();
        } else {
            // Once every group has been checked, the list and map are rebuilt from the kept
            // groups. Then either initialization finishes, or the caller's handler gets OK_RESULT
            // with no payload.
            setHostGroups(FXCollections.observableArrayList(groupFullList));
            if (isInitmode)
                init_finish();
            else {
                if (tempHandler != null)
                    tempHandler.handle(new RedmineEvent(RedmineEvent.OK_RESULT));
            }
        }
    }

    /**
     * Fireup callback event {@link RedmineEvent#OK_INIT}
     */
    private void init_finish() {
        // Runs on whichever thread delivered the last step. It sends OK_INIT straight to the init
        // handler once the state is READY, so anything that handler starts is accepted by
        // isReadyToUse.
        logger.debug("User sync OK!");
        managerState = ManagerState.READY;
        RedmineRESTService service = getService();
        service.setResultHandler(this.resultHandler);
        resultHandler.handle(new RedmineEvent(RedmineEvent.OK_INIT));
    }

    /**
     * Upload file to redmine host {@param file}<br>
     *
     * @param file           upload file
     * @param progressHandler callback to fireup progress of uploading (0 - 1)
     * @param resultHandler  after upload event fire up
     */
    public void uploadFile(File file, Consumer<Double> progressHandler, EventHandler<RedmineEvent> resultHandler) {
        // No tempHandler is set, so the OK_RESULT carrying the upload reply goes to resultHandler.
        // No failureHandler is set either, so a non-OK upload reply is not reported.
        if (!isReadyToUse()) return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.POST);
        service.setCommand(RedmineRESTCommand.UPLOADS);
        service.setUploadFile(file);
        service.setProgressHandler(progressHandler);
        service.setResultHandler(resultHandler);
        service.start();
    }

    /**
     * Deleter attachments from redmine host {@param idAttachment}<br>
     *
     * @param attachId      attachments to be deleted
     * @param tempHandler callback to fireup deleting attachments
     */
    public void deleteAttachments(long attachId, EventHandler<RedmineEvent> tempHandler) {
        // The attachment id fills the %ID1% marker of the ATTACHMENTS path. tempHandler gets the
        // parsed reply.
        if (!isReadyToUse()) return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.DELETE);
        service.setCommand(RedmineRESTCommand.ATTACHMENTS);
        service.setId1(attachId);
        service.setTempHandler(tempHandler);
        service.start();
    }

    /**
     * Read group from redmine host.
     * Call callback after successfully readying.
     *
     * @param id         id of group to read
     * @param tempHandler callback to fireup after reading group
     */
    public void readGroup(long id, EventHandler<RedmineEvent> tempHandler) {
        // The group comes back with its memberships and users included. tempHandler receives the
        // RedmineGroupSingle, and the group cache is not changed.
        if (!isReadyToUse()) return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.GROUP);
        service.setId1(id);
        service.setPropertyInclude(Include.MEMBERSHIPS, Include.USERS);
        service.setTempHandler(tempHandler);
        service.setOperation(Operation.READ_GROUP);
        service.restart();
    }

    /**
     * Update group in redmine host.
     * <p>
     * For add user in group programm call sequence: update group user (1), add user last user into group (2)
     * <p>
     * For delete user from group programm call sequence: update group user (1) within nested callback deleting user from group (2)
     *
     * @param groupSingle wrapper for group to be updated
     * @param idGroup     number of group to be updated (from redmine host)
     * @param addList     sequence of users id to be added to group by sending few add users requests
     * @param deleteList  sequence of users id to be deleted from group by sending few delete users requests
     * @param tempHandler callback to fireup succes/fail call
     */
    public void updateGroup(RedmineGroupSingle groupSingle, Long idGroup, List<Long> addList, List<Long>
            deleteList, EventHandler<RedmineEvent> tempHandler) {
        // One service instance is reused for every step. Its handler puts itself back each time,
        // so it runs after every reply: first all adds in one POST, then one DELETE per user, then
        // a reload of the group list. For example, adds [4,5] and deletes [7,8] send PUT, POST,
        // DELETE 7, DELETE 8, GROUPS. The caller's lists are emptied.
        if (!isReadyToUse())
            return;
        logger.debug("Update group: " + groupSingle.getRedmineGroup().getName());
        RedmineRESTService service = getService();
        // (1) update group user.1 (update info except user list)
        service.setRequestMethod(Method.PUT);
        service.setCommand(RedmineRESTCommand.GROUP);
        service.setModel(groupSingle);
        service.setId1(idGroup);
        service.setOperation(Operation.UPDATE_GROUP);
        service.setTempHandler(event -> {
            EventHandler<RedmineEvent> th = service.getTempHandler();
            // A SERVICE_ERROR is only logged, and the sequence still moves on to the next step.
            if (event.getEventType().equals(RedmineEvent.SERVICE_ERROR))
                logger.debug(event.toString());
            if (addList.size() > 0) {
                // The add list is cleared before the POST is sent, so when the handler runs again
                // it goes on to the deletes instead of adding the same users twice.
                Long[] idUsers = addList.toArray(new Long[0]);
                addList.clear();
                logger.debug("Add user ids: " + idUsers);
                // (2) update group user list (add user)
                service.setRequestMethod(Method.POST);
                service.setCommand(RedmineRESTCommand.GROUP_AND_USER_ADD);
                service.setModel(new RedmineGroupAddUsers(idUsers));
                service.setId1(idGroup);
                service.setOperation(Operation.UPDATE_GROUP);
                service.setTempHandler(th);
                service.restart();
            } else {
                if (deleteList.size() > 0) {
                    Long idUser = deleteList.remove(0);
                    logger.debug("Delete user id: " + idUser);
                    // (2) update group user list (delete user)
                    service.setRequestMethod(Method.DELETE);
                    service.setCommand(RedmineRESTCommand.GROUP_AND_USER_DEL);
                    service.setId1(idGroup);
                    service.setId2(idUser);
                    service.setOperation(Operation.UPDATE_GROUP);
                    service.setTempHandler(th);
                    service.restart();
                } else {
                    logger.debug("Finish update group user! Reload group list...");
                    // tempHandler is called only after the group list has been reloaded with
                    // details, so it sees the updated cache.
                    init_getGroups(false, tempHandler);
                }
            }
        });
        service.start();
    }

    /**
     * Create group at redmine host && add to it users
     * <p>
     * For add user in group programm call sequence: create group (1), add all new users into group (2)
     *
     * @param group       DTO group to be created in redmine host
     * @param addList     list of users id to be added into group
     * @param tempHandler call back to fireup succes/fail call
     */
    public void createGroup(RedmineGroup group, List<Long> addList, EventHandler<RedmineEvent> tempHandler) {
        // Creates the group first, then adds its users once the group id is known. When the
        // incoming group has no id, the id from the create reply is copied into it so the user
        // POST can fill %ID1%. An empty addList still sends a POST with an empty id array.
        if (!isReadyToUse()) return;
        logger.debug("createGroup(): " + group);
        RedmineGroupSingle groupSingle = new RedmineGroupSingle(group);
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.POST); // (1) create group
        service.setCommand(RedmineRESTCommand.GROUP);
        service.setModel(groupSingle);
        service.setOperation(Operation.CREATE_GROUP);
        service.setTempHandler(event -> {
            RedmineGroupSingle gs = event.getResult();
            if (groupSingle.getRedmineGroup().getId() == null) // incomming group not contain id - get it from
            // result
                if ((gs != null) && (gs.getRedmineGroup() != null) && (gs.getRedmineGroup().getId() != null))
                    groupSingle.getRedmineGroup().setId(gs.getRedmineGroup().getId());
            if (addList != null) {
                Long[] idUsers = addList.toArray(new Long[0]);
                final Long idGroup = groupSingle.getRedmineGroup().getId();
                // (2) add user to group
                service.setRequestMethod(Method.POST);
                service.setCommand(RedmineRESTCommand.GROUP_AND_USER_ADD);
                service.setModel(new RedmineGroupAddUsers(idUsers));
                service.setId1(idGroup);
                service.setOperation(Operation.UPDATE_GROUP);
                service.setTempHandler(gevent -> {
                    // When the group has an id, only that group is fetched. It is added to the
                    // live group list given as the accumulator, and then list and map are rebuilt.
                    // Without an id, the whole group list is reloaded instead.
                    if (groupSingle.getRedmineGroup() != null && groupSingle.getRedmineGroup().getId() != null)
                        init_detaliseGroup(false, tempHandler, new ArrayList<>(Collections.singletonList((groupSingle
                                .getRedmineGroup()))), getHostGroups());
                    else
                        init_getGroups(false, tempHandler);
                });
                service.restart();
            }
        });
        service.restart();
    }

    /**
     * Delete group from redmine host
     *
     * @param idGroup     id of group to be deleted
     * @param tempHandler callback to fireup result of deleting
     */
    public void deleteGroup(Long idGroup, EventHandler<RedmineEvent> tempHandler) {
        // The group list is reloaded whatever the reply, so tempHandler always sees a fresh cache.
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.DELETE);
        service.setCommand(RedmineRESTCommand.GROUP);
        service.setId1(idGroup);
        service.setOperation(Operation.DELETE_GROUP);
        // The group list is reloaded before tempHandler, as after a create or an update.
        service.setTempHandler(event -> init_getGroups(false, tempHandler));
        service.restart();
    }

    /**
     * Create issue in redmine
     *
     * @param issueSingle    single wrapper for created issue
     * @param tempHandler    callback fireup after successfully create new issue
     * @param failureHandler callback fireup after failure creating new issue
     */
    public void createIssue(RedmineIssue.RedmineIssueSingle issueSingle, EventHandler<RedmineEvent> tempHandler,
                            EventHandler<RedmineEvent> failureHandler) {
        // tempHandler gets the created issue on success. failureHandler gets SERVICE_ERROR for a
        // non-OK reply or for a body that cannot be read.
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.POST);
        service.setCommand(RedmineRESTCommand.CREATE_ISSUE);
        service.setModel(issueSingle);
        service.setTempHandler(tempHandler);
        service.setOperation(Operation.CREATE_ISSUE);
        service.setFailureHandler(failureHandler);
        service.start();
    }

    /**
     * Create issue in redmine
     *
     * @param subject        name of new issue
     * @param assignedToId   id of user
     * @param failureHandler callback fireup after failure creating new issue
     * @param successHandler callback fireup after successfully create new issue
     */
    public void createIssue(String subject, long assignedToId, Callback failureHandler, Consumer<Long>
            successHandler) {
        // Builds a new issue in the host project with the first cached status, priority and
        // tracker, or null for any cache that is empty. The done ratio is 0, there are no
        // attachments, and the current user is the author. failureHandler is called synchronously
        // when the manager is not ready, has no host project or has no current user.
        User currentUser = RedmineManager.userManager.getCurrentUser();

        if (!isReadyToUse() || hostProject == null || RedmineManager.userManager.getCurrentUser() == null) {
            failureHandler.call();
            return;
        }

        try {
            Long statusId = hostIssueStatus.size() > 0 ? hostIssueStatus.get(0).getId() : null;
            Long priorityId = hostIssuePriority.size() > 0 ? hostIssuePriority.get(0).getId() : null;
            Long trackerId = hostTrackers.size() > 0 ? hostTrackers.get(0).getId() : null;
            Long assigneeId = assignedToId;

            RedmineIssue issue = new RedmineIssue();
            issue.setProjectId(hostProject.getId());
            issue.setSubject(subject);
            issue.setStatusId(statusId);
            issue.setPriorityId(priorityId);
            issue.setDoneRatio(0L);
            issue.setTrackerId(trackerId);
            issue.setAssignedToId(assigneeId);
            issue.setAttachments(new RedmineAttachments[0]);
            IdName author = new IdName((long) currentUser.getId(), currentUser.getName());
            issue.setAuthor(author);

            // On success, the new issue is reloaded into the cache. successHandler gets the id, or
            // 0 if the reply has none, without waiting for that reload to finish.
            createIssue(new RedmineIssue.RedmineIssueSingle(issue),
                    event -> {
                        RedmineIssue.RedmineIssueSingle redmineIssueSingle = event.getResult();
                        RedmineIssue redmineIssue = redmineIssueSingle.getIssue();
                        updateHostIssueListById(redmineIssueSingle.getIssue().getId(),
                                null);
                        long redmineIssueId = redmineIssue.getId() != null ? redmineIssue
                                .getId() : 0;
                        successHandler.accept(redmineIssueId);
                    }, event -> failureHandler.call());
        } catch (Exception e) {
            failureHandler.call();
        }
    }

    /**
     * Update existed issue in redmine host
     *
     * @param issueSingle wrapper for issue
     * @param issueId     id of issue to be updated
     * @param tempHandler callback, fireup after updated
     */
    public void updateIssue(RedmineIssue.RedmineIssueSingle issueSingle, long issueId, EventHandler<RedmineEvent>
            tempHandler) {
        // Sends a PUT to the issue path with the issue id. The cached issue list is not changed
        // here.
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.PUT);
        service.setCommand(RedmineRESTCommand.ISSUE);
        service.setModel(issueSingle);
        service.setId1(issueId);
        service.setTempHandler(tempHandler);
        service.setOperation(Operation.UPDATE_ISSUE);
        service.restart();
    }

    /**
     * Reload issue from redmine host and replace it in local issue list
     *
     * @param issueId  id of issue
     * @param callback callback fireup after updated
     */
    public void updateHostIssueListById(Long issueId, Consumer<RedmineIssue> callback) {
        // Re-reads the issue from the server, drops any cached copy and adds the fresh one.
        readIssue(issueId, event -> {
            RedmineIssue.RedmineIssueSingle ris = event.getResult();
            try {
                RedmineIssue issue = getHostIssues().stream().filter(i -> i.getId().longValue() == issueId.longValue()).findFirst().get();
                getHostIssues().remove(issue);
            } catch (NoSuchElementException e) {
                logger.debug("updateHostIssueListById error: " + e.getMessage());
                return;
            } finally {
                if (ris != null && ris.getIssue() != null) {
                    getHostIssues().add(ris.getIssue());
                    OfsV3Plugin plugin = Globals.SERVICE.getPluginManager().getPlugin(OfsV3Plugin.class);
                    OfsV3PluginView view = plugin.getView();
                    if (view != null)
                        view.getOfsTable().updateIssue(ris.getIssue());
                    if (callback != null) {
                        callback.accept(ris.getIssue());
                    }
                    checkNewUrgentIssues(Collections.singletonList(ris.getIssue()));
                }
            }
        }, null);
    }

    // Does nothing unless the critical task alarm setting is "1". An issue counts as urgent when
    // its priority id equals the configured critical priority and its status id equals the
    // smallest cached status id. For example, with statuses [1,2,5] and critical priority 4, an
    // issue with priority 4 and status 1 is urgent, but one with status 2 is not.
    public void checkNewUrgentIssues(List<RedmineIssue> redmineIssues) {
        RedmineSettings settings = NorvivexDC.SETTINGS.getSettings(RedmineSettings.class);
        if ("1".equals(settings.getApplicationSetting(RedmineSettings.CRITICAL_TASK_ALARM))) {
            AtomicLong alarmPriority = new AtomicLong(Long.MIN_VALUE);
            Optional<RedmineIssuePriority> first =
                    RedmineManager.getInstance().getHostIssuePriority().stream()
                            .filter(i -> (i.getId() + "").equals(settings.getApplicationSetting
                                    (RedmineSettings.CRITICAL_PRIORITY)))
                            .
                                    findFirst
                                            ();
            // If the configured priority is not among the cached priorities, the value stays
            // Long.MIN_VALUE and only an issue with that id could match.
            first.ifPresent(it -> alarmPriority.set(it.getId()));
            AtomicLong minStatus = new AtomicLong(Long.MIN_VALUE);
            hostIssueStatus.stream().map(RedmineIssueStatus::getId).min(Comparator.naturalOrder()).ifPresent
                    (minStatus::set);

            List<RedmineIssue> redmineIssuesUrgent = redmineIssues.stream()
                    .filter(issue -> {
                        if ((issue.getPriority() != null) &&
                                (issue.getPriority().getId() == alarmPriority.get()) &&
                                (issue.getStatus() != null) &&
                                (issue.getStatus().getId() == minStatus.get())) {
                            return true;
                        }
                        return false;
                    }).toList();

            if (!redmineIssuesUrgent.isEmpty()) {
                // The dialog shows how many urgent issues there are. A result of 1 brings the
                // plugin into focus and opens the first urgent issue for editing.
                Globals.DIALOGS_SERVICE.showNonBlockingDialog(StaticDialogsNames.URGENT_ISSUE_EXCEPTION_DIALOG, null,
                        String.format(OfsV3Plugin.getResourceByName("new_crit_tasks"), redmineIssuesUrgent.size()),
                        null,
                        result -> {
                            Globals.DIALOGS_SERVICE.closeMessageDialog(StaticDialogsNames
                                    .URGENT_ISSUE_EXCEPTION_DIALOG);
                            if (result.intValue() == 1) {
                                Globals.FOCUS_PROVIDER.setFocused(OfsV3Plugin.class);
                                OfsV3Plugin plugin = Globals.SERVICE.getPluginManager().getPlugin
                                        (OfsV3Plugin.class);
                                plugin.editIssue(redmineIssuesUrgent.getFirst());
                            }
                        }, new String[]{OfsV3Plugin.getResourceByName("btn_view_first"),
                        OfsV3Plugin.getResourceByName("btn_cancel")});

                // The alarm sound is played from sounds/issue_alarm.wav under the working
                // directory. It plays only when the sound setting is also "1".
                if ("1".equals(settings.getApplicationSetting(RedmineSettings.CRITICAL_ALARM_SOUND))) {
                    final String samplePath = String.format("%s/sounds/issue_alarm.wav",
                            System.getProperty("user.dir"));
                    Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath, false,
                            OutputSoundType.RingtonesType);
                }
            }
        }
    }

    /**
     * Update existed issue in redmine host
     *
     * @param issue   object to be updated in redmine
     * @param issueId id of issue to be updated
     */
    public void updateIssueAndHostIssueList(RedmineIssue issue,
                                            long issueId, EventHandler<RedmineEvent> tempHandler,
                                            EventHandler<RedmineEvent> failureHandler,
                                            EventHandler<RedmineEvent> resultHandler) {
        // After the PUT succeeds, the issue is read again through readIssue, which also refreshes
        // its parent and children. The fresh copy then replaces the cached one. No Operation is
        // set on this request.
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.PUT);
        service.setCommand(RedmineRESTCommand.ISSUE);
        service.setModel(new RedmineIssue.RedmineIssueSingle(issue));
        service.setId1(issueId);
        service.setTempHandler(event -> {
            readIssue(issueId, reloadEvent -> {
                RedmineIssue.RedmineIssueSingle ris = reloadEvent.getResult();
                try {
                    RedmineIssue ri = RedmineManager.getInstance().getHostIssues()
                            .stream().filter(i -> i.getId() == issueId)
                            .findFirst().get();
                    getHostIssues().remove(ri);
                } catch (NoSuchElementException e) {
                    return;
                } finally {
                    getHostIssues().add(ris.getIssue());
                    tempHandler.handle(reloadEvent);
                }
            }, failureHandler);
        });
        service.setFailureHandler(failureHandler);
        // On an OK reply tempHandler takes priority, so resultHandler is reached only when the
        // reply body cannot be read and failureHandler is null.
        service.setResultHandler(resultHandler);
        service.restart();
    }

    /**
     * Delete issue from redmine host
     *
     * @param issueId        id of issue to be deleted
     * @param tempHandler    callback fireup of success deleting issue
     * @param failureHandler callback fireup of error appear during deleting
     */
    public void deleteIssue(long issueId, EventHandler<RedmineEvent> tempHandler,
                            EventHandler<RedmineEvent> failureHandler) {
        // Sends a DELETE to the issue path. The cached issue list is not changed here, so removing
        // the issue from the cache is up to tempHandler.
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.DELETE);
        service.setCommand(RedmineRESTCommand.ISSUE);
        service.setId1(issueId);
        service.setOperation(Operation.DELETE_ISSUE);
        service.setTempHandler(tempHandler);
        service.setFailureHandler(failureHandler);
        service.start();
    }

    /**
     * Update assignee for existed issue in redmine host
     *
     * @param issueId   id of issue to be updated
     * @param assigneId id of new assigne
     */
    public void updateIssueAssignee(Long issueId, long assigneId) {
        // Only cached issues are updated. It does nothing when the issue is not cached or already
        // has this assignee. The boxed assignee comes from a primitive, so it is never null.
        Optional<RedmineIssue> issueOptional = RedmineManager.getInstance().getHostIssues().stream()
                .filter(p -> p.getId().equals(issueId))
                .findFirst();
        RedmineIssue redmineIssue = issueOptional.orElse(null);
        final Long assigneeId = assigneId;
        if ((redmineIssue == null) || (assigneeId == null) || Objects.equals(redmineIssue.getAssignedToId(), assigneeId)) {
            return;
        }
        // updateIssueAssignee passes no failureHandler, so this resultHandler receives the
        // SERVICE_ERROR when the reply cannot be read. The issue table is then reloaded to drop
        // the local change.
        final EventHandler<RedmineEvent> resultHandler = event -> {
            if (event.getEventType().equals(RedmineEvent.SERVICE_ERROR)) {
                RedmineManager.getInstance().readIssueList();
            }
        };
        // The cached issue is changed before the server answers. The table shows the new assignee
        // at once, even if the update then fails.
        redmineIssue.setAssignedToId(assigneeId);
        RedmineManager.getInstance().updateIssueAndHostIssueList(redmineIssue, issueId, event -> {
        }, null,
                resultHandler);
    }

    /**
     * Execute sequence of tasks to redmine paged issue list.
     */
    public void readIssueList() {
        // Sends no request itself. On the FX thread it unblocks the UI and asks the plugin's issue
        // table to reload its data, if that view and table exist.
        Platform.runLater(() -> {
            blockUI(false);
            OfsV3Plugin plugin = Globals.SERVICE.getPluginManager().getPlugin(OfsV3Plugin.class);
            OfsV3PluginView view = plugin.getView();
            if (view != null && view.getOfsTable() != null)
                view.getOfsTable().updateTableData();
        });
    }

    // Does nothing when the plugin has no view yet. Unblocking always passes false to unblockUI.
    private void blockUI(boolean block) {
        OfsV3Plugin plugin = Globals.SERVICE.getPluginManager().getPlugin(OfsV3Plugin.class);
        OfsV3PluginView view = plugin.getView();
        if (view == null)
            return;
        if (block)
            view.blockUI();
        else
            view.unblockUI(false);

    }

    /**
     * Read issue {@param id} from redmine host.<br>
     * Its parent and child issues are loaded into {@link #hostIssues} before the callback fires.
     *
     * @param id         issue id to read
     * @param tempHandler fireup event with loaded {@link RedmineIssue} object
     */
    public void readIssue(long id, EventHandler<RedmineEvent> tempHandler, EventHandler<RedmineEvent> failHandler) {
        // The default read includes attachments and journals. Recursive reads of parent issues
        // also use this overload.
        readIssue(id, tempHandler, failHandler, Include.ATTACHMENTS, Include.JOURNALS);
    }

    // Before tempHandler runs, the issue's relatives are loaded into the cache. An issue without a
    // parent has its children loaded. Otherwise the parent is read first, and with it the parent's
    // own relatives, then added, and then this issue's children. For example, reading 12 with
    // parent 5 loads 5's children, adds 5, loads 12's children, and then calls tempHandler for 12.
    public void readIssue(long id, EventHandler<RedmineEvent> tempHandler, EventHandler<RedmineEvent> failHandler,
                          Include... propertyInclude) {
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.ISSUE);
        service.setId1(id);
        service.setTempHandler(event -> {
            Consumer<List<RedmineIssue>> successCallback = childs -> {
                setIssues(childs);
                // The requested issue itself is not added to the cache here. Callers such as
                // updateHostIssueListById add it from the event they receive.
                Platform.runLater(() -> tempHandler.handle(event));
            };
            RedmineIssue issue = event.<RedmineIssue.RedmineIssueSingle>getResult().getIssue();
            if (issue.getParentIssueId() == null) {
                requestIssuesByParent(issue.getId(), successCallback);
            } else {
                readIssue(issue.getParentIssueId(), parentEvent -> {
                    RedmineIssue parentIssue = parentEvent.<RedmineIssue.RedmineIssueSingle>getResult().getIssue();
                    List<RedmineIssue> redmineIssues = Collections.singletonList(parentIssue);
                    setIssues(redmineIssues);
                    requestIssuesByParent(issue.getId(), successCallback);
                }, failHandler);
            }
        });
        service.setFailureHandler(failHandler);
        service.setPropertyInclude(propertyInclude);
        service.restart();
    }

    /**
     * Search issue on local storage by issue id, then load it from redmine host.
     *
     * @param issueId       issue id to search for
     * @param issueConsumer fireup event with found {@link RedmineIssue} object
     */
    public void processIssueByIdWithCache(Long issueId, Consumer<RedmineIssue> issueConsumer) {
        // The consumer can be called twice: first with a cached copy if one exists, then with the
        // server copy, or with null if the read fails. When the manager is not ready, only the
        // cached call can happen.
        for (RedmineIssue redmineIssue : getHostIssues()) {
            if (issueId.equals(redmineIssue.getId())) {
                issueConsumer.accept(redmineIssue);
                break;
            }
        }

        readIssue(issueId, event -> {
                    RedmineIssue issue = event.<RedmineIssue.RedmineIssueSingle>getResult().getIssue();
                    issueConsumer.accept(issue);
                },
                event -> issueConsumer.accept(null)
        );
    }

    /**
     * Read {@param perPage} issue from redmine at page {@param page}<br>
     * * Object {@param successCallback} fire up after successfully loading
     */
    public void requestIssues(long page, long perPage, boolean includeAll,
                              Consumer<List<RedmineIssue>> successCallback, Consumer<String> failureCallback) {
        // When the manager is not ready, the method returns without calling either callback.
        // Without a host project, failureCallback gets the text No host project.
        if (!isReadyToUse())
            return;
        if (getHostProject() == null) {
            if (failureCallback != null)
                failureCallback.accept("No host project");
            return;
        }

        GetIssueListRequest rq = new GetIssueListRequest(getHostProject().getName(), page, perPage, includeAll);
        rq.setSuccessCallback(successCallback);
        rq.setFailureCallback(failureCallback);
        rq.execute();
    }

    /**
     * Read {@param perPage} issue from redmine at page {@param page}<br>
     * All loaded data sorted by column name at specifed sort direction {@param direction}<br>
     * * Object {@param successCallback} fire up after successfully loading
     */
    public void requestSortIssues(long page, long perPage, boolean includeAll,
                                  String sortProperty, String direction,
                                  Consumer<List<RedmineIssue>> successCallback, Consumer<String> failureCallback) {
        if (!isReadyToUse())
            return;

        // Sorting is by the given property and direction. Paging and includeAll are passed on to
        // GetIssueListRequest as they are.
        GetIssueListRequest rq = new GetIssueListRequest(getHostProject().getName(), sortProperty, direction, page,
                perPage, includeAll);
        rq.setSuccessCallback(successCallback);
        rq.setFailureCallback(failureCallback);
        rq.execute();
    }

    /**
     * Read {@param perPage} issue from redmine at page {@param page}<br>
     * All loaded data sorted by column name at specifed sort direction {@param direction}<br>
     * All loaded data filtered by filter properties list {@param filterData}<br>
     * * Object {@param successCallback} fire up after successfully loading
     */
    public void requestSortFilterIssues(long page, long perPage, boolean includeAll,
                                        String sortProperty, String direction,
                                        List<IssueFilterObject> filterData,
                                        Consumer<List<RedmineIssue>> successCallback, Consumer<String> failureCallback) {
        if (!isReadyToUse()) {
            return;
        }
        RedmineProject hostProject = getHostProject();
        // Without a host project the method returns quietly, and neither callback is called.
        if (hostProject != null) {
            GetIssueListRequest rq = new GetIssueListRequest(hostProject.getName(), sortProperty, direction, filterData,
                    page, perPage, includeAll);
            rq.setSuccessCallback(successCallback);
            rq.setFailureCallback(failureCallback);
            rq.execute();
        }
    }

    // Asks for the issues whose parent is the given id. A failure shows a notification instead of
    // a callback, so the success callback, and any readIssue handler waiting on it, does not run.
    public void requestIssuesByParent(long parent, Consumer<List<RedmineIssue>> successCallback) {
        if (!isReadyToUse() || getHostProject() == null)
            return;
        GetIssueListRequest rq = new GetIssueListRequest(getHostProject().getName(), parent);
        rq.setSuccessCallback(successCallback);
        rq.setFailureCallback(s -> Globals.NOTIFICATION_MANAGER.error(OfsV3Plugin.getResourceByName(
                "error_reading_issue_list")));
        rq.execute();
    }

    /**
     * Read count for {@link #readIssueList()} call<br>
     * If any {@param Exception} appeared - shows system regard error<br>
     */
    public void requestIssueCount(Consumer<Long> successCallback) {
        // An empty project name is sent when there is no host project. Failures show a
        // notification.
        if (!isReadyToUse()) return;
        GetIssueCountRequest rq = new GetIssueCountRequest(getHostProject() != null ? getHostProject().getName() : "");
        rq.setSuccessCallback(successCallback);
        rq.setFailureCallback(s -> Globals.NOTIFICATION_MANAGER.error(OfsV3Plugin.getResourceByName(
                "error_reading_issue_list")));
        rq.execute();
    }

    // Uses the same failure notification as the count method without filters.
    public void requestIssueCount(List<IssueFilterObject> filterData, Consumer<Long> successCallback) {
        requestIssueCount(filterData, successCallback, s -> Globals.NOTIFICATION_MANAGER.error(OfsV3Plugin.getResourceByName(
                "error_reading_issue_list")));
    }

    public void requestIssueCount(List<IssueFilterObject> filterData,
                                  Consumer<Long> successCallback, Consumer<String> failureCallback) {
        if (!isReadyToUse()) return;
        GetIssueCountRequest rq = new GetIssueCountRequest(getHostProject() != null ? getHostProject().getName() : "",
                filterData);
        rq.setSuccessCallback(successCallback);
        rq.setFailureCallback(failureCallback);
        rq.execute();
    }

    /**
     * Read project list
     */
    public void readProjectList() {
        // No result handler is set, so the parsed project list reaches no handler.
        if (!isReadyToUse()) {
            return;
        }
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.PROJECTS);
        service.restart();
    }

    /**
     * Read project list
     *
     * @param resultHandler
     */
    public void readProjectList(EventHandler<RedmineEvent> resultHandler) {
        // The project list goes to resultHandler as an OK_RESULT event.
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setResultHandler(resultHandler);
        service.setRequestMethod(Method.GET);
        service.setCommand(RedmineRESTCommand.PROJECTS);
        service.restart();
    }

    /**
     * Update host project
     */
    public void updateProject() {
        // Writes the current OFS project settings back as JSON into the host project's
        // description, then sends the whole project with a PUT and the host project id as %ID1%.
        // The reply is not handled here.
        if (!isReadyToUse())
            return;
        getHostProject().setDescription(gson.toJson(ofsProjectSettings, OFSProjectSettings.class));
        RedmineProject.RedmineProjectSingle singleProject = new RedmineProject.RedmineProjectSingle(getHostProject());
        RedmineRESTService service = getService();
        service.setRequestMethod(Method.PUT);
        service.setCommand(RedmineRESTCommand.PROJECTS);
        service.setModel(singleProject);
        service.setId1(getHostProject().getId());
        service.restart();
    }

    // Same write as updateProject, with the reply sent to resultHandler.
    public void updateProject(EventHandler<RedmineEvent> resultHandler) {
        if (!isReadyToUse())
            return;
        RedmineRESTService service = getService();
        service.setResultHandler(resultHandler);
        getHostProject().setDescription(gson.toJson(ofsProjectSettings, OFSProjectSettings.class));
        RedmineProject.RedmineProjectSingle singleProject = new RedmineProject.RedmineProjectSingle(getHostProject());
        service.setRequestMethod(Method.PUT);
        service.setCommand(RedmineRESTCommand.PROJECTS);
        service.setModel(singleProject);
        service.setId1(getHostProject().getId());
        service.restart();
    }

    // Returns false and logs a warning for any state other than READY, so callers can simply
    // return.
    public boolean isReadyToUse() {
        if (!managerState.equals(ManagerState.READY)) {
            logger.warn("Manager state is ".concat(ManagerState.NOTREADY.toString()).concat(". Please run initManager()" +
                    " method first!"));
            return false;
        }
        return true;
    }

    // Looks the user up through the user manager by the id's int value, and returns null for a
    // null id.
    public User getHostUser(final Long oid) {
        if (oid == null)
            return null;

        return Globals.SERVICE.getUserManager().getUser(oid.intValue());
    }

    // True only when the id is not null and the user manager knows a user with that int id.
    public boolean containHostUserId(final Long oid) {
        return oid != null && Globals.SERVICE.getUserManager().getUser(oid.intValue()) != null;
    }


    // Replaces cached issues by id and keeps the rest. For example, a cache of [1,2] with items
    // [2,3] ends as [1, new 2, 3]. Duplicate ids inside items are all added.
    public void setIssues(List<RedmineIssue> items) {
        for (RedmineIssue item : items) {
            RedmineIssue oldIssue = getHostIssueById(item.getId());

            if (oldIssue != null) {
                hostIssues.remove(oldIssue);
            }

        }
        hostIssues.addAll(items);
    }

    // Each constant holds the string sent as an include option. Callers pass several constants at
    // once, such as MEMBERSHIPS and USERS for group reads.
    enum Include {CHILDREN("children"), ATTACHMENTS("attachments"), RELATIONS("relations"), CHANGESETS("changesets"),
        JOURNALS(
                "journals"), WATCHERS("watchers"), MEMBERSHIPS("memberships"), GROUPS
                        ("groups"), USERS
                ("users"), TRACKERS("trackers");

        private final String parameter;

        Include(String parameter) {
            this.parameter = parameter;
        }

        public String getParameter() {
            return parameter;
        }
    }

    // Pairs an issue property with the field name sent to the server.
    enum IssueProperty {STATUS("status_id"), NAME("name");

        private final String parameter;

        IssueProperty(String parameter) {
            this.parameter = parameter;
        }

        public String getParameter() {
            return parameter;
        }
    }

    // Each command holds a path under the Redmine host and the Gson target class used in
    // getService. The %ID1% and %ID2% markers line up with the values passed to setId1 and setId2;
    // for example, GROUP_AND_USER_DEL gets the group, then the user. GROUP and GROUPS share a path
    // but parse into different classes.
    @SuppressWarnings("CatchAndPrintStackTrace")
    protected enum RedmineRESTCommand {
        CUSTOM_FIELDS("api/emc/custom_fields", RedmineCustomField.RedmineCustomFieldList.class)
        , TRACKERS("api/emc/trackers", RedmineTracker.RedmineTrackerList.class)
        , ISSUE_STATUSES("api/emc/issue_statuses", RedmineIssueStatus.RedmineIssueStatuses.class),
        ROLES("api/emc/roles", RedmineRole.RedmineRoleList.class),
        GROUP("api/emc/groups", RedmineGroupSingle.class),
        GROUPS("api/emc/groups", RedmineGroupList.class),
        GROUP_AND_USER_ADD("api/emc/groups/%ID1%/users", RedmineGroupSingle.class),
        GROUP_AND_USER_DEL("api/emc/groups/%ID1%/users/%ID2%", RedmineGroupSingle.class),
        USER("api/emc/users", RedmineUserSingle.class),
        CREATE_ISSUE("api/emc/issues", RedmineIssue.RedmineIssueSingle.class),
        ISSUE("api/emc/issues/%ID1%", RedmineIssue.RedmineIssueSingle.class),
        ISSUES("api/emc/projects/%ID1%/issues", RedmineIssue.RedmineIssueList.class),
        PROJECT("api/emc/projects", RedmineProject.RedmineProjectSingle.class),
        PROJECTS("api/emc/projects", RedmineProject.RedmineProjectList.class),
        MEMBERSHIPS("api/emc/projects/%ID1%/memberships", RedmineMembership.RedmineMembershipList.class),
        ISSUE_PRIORITIES("api/emc/enumerations/issue_priorities", RedmineIssuePriority.RedmineIssuePriorityList.class),
        UPLOADS("api/emc/uploads", RedmineAttachments.RedmineUploadSingle.class),
        ATTACHMENTS("api/emc/attachments/%ID1%", RedmineAttachments.RedmineUploadSingle.class);

        private final String parameter;
        private final Class<?> clazz;

        RedmineRESTCommand(String parameter, Class<?> clazz) {
            this.parameter = parameter;
            this.clazz = clazz;
        }

        public String getParameter() {
            return parameter;
        }

        public Class<?> getClazz() {
            return clazz;
        }
    }

    // Tag attached to some requests through setOperation. Not every request sets one.
    public enum Operation {
        CREATE_ISSUE, UPDATE_ISSUE, DELETE_ISSUE, READ_ISSUES, READ_ISSUE,
        READ_GROUP, UPDATE_GROUP, READ_GROUPLIST, CREATE_GROUP, DELETE_GROUP
    }

    // Only READY and NOTREADY are ever assigned here. isReadyToUse treats every other value the
    // same as NOTREADY.
    private enum ManagerState {READY, NOTREADY, PROJECTNOTFOUND, USERNOTFOUND}

    // Holds the singleton that getInstance returns. The field is public and null until reInit
    // runs.
    public static class SingletonHolder {
        public static RedmineManager instance = null;

        /**
         * Replaces the instance with a new manager that has empty caches, a NOTREADY state and a
         * newly read server id. initManager must run on it before any request is accepted.
         */
        public static void reInit() {
            instance = new RedmineManager();
        }
    }

}
