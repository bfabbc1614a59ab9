/*
 * Keeps a JavaFX observable list of cross-server connections in step with the server through REST
 * requests, and shares that list with CSLocalHoleService, whose map is rebuilt after each change.
 * csGetAll first fetches trunks, then requests the connection list and keeps only connections that
 * touch a local trunk. csAdd, csUpdate and csDelete each send one request and patch the shared
 * list on success. Between start and stop it receives connector pushes and forwards "conn_update"
 * payloads to the plugin's controller.
 */
package norvivex.plugins.dguc.cross_server.service_connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ConnectionUtil;
import norvivex.model.Channel;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.cross_server.CSConnectionsController;
import norvivex.plugins.dguc.cross_server.CSLocalHoleService;
import norvivex.plugins.dguc.cross_server.CoalescedListFetch;
import norvivex.plugins.dguc.cross_server.CrossConnectionReject;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkDto;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkService;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * К нам приходит событие от Connector об обновлении {@link CSConnectionDto}.
 */
public class CSConnectionService implements ICrossChannelConnectionService, ConnectionServiceListener {

    private static final Logger logger = LoggerFactory.getLogger(CSConnectionService.class.getName());

    private final static Gson gson = new GsonBuilder().create();
    private final CSLocalHoleService localHoleService;
    private final CSTrunkService crossServerTrunkService;
    private final ConnectionService connectionService;

    /**
     * Same list instance that the constructor hands to localHoleService, so it is only ever
     * changed in place and never reassigned.
     */
    private ObservableList<CSConnectionDto> allCSConnections;
    /**
     * Holds the callbacks given to csGetAll through join, and is finished by completeSuccess,
     * completeFailure or abandon.
     */
    private final CoalescedListFetch<CSConnectionDto> connectionFetch = new CoalescedListFetch<>();

    public CSConnectionService(CSLocalHoleService localHoleService, CSTrunkService crossServerTrunkService) {
        connectionService = ConnectionPlugin.getConnectionService();
        allCSConnections = FXCollections.observableArrayList();
        this.localHoleService = localHoleService;
        this.crossServerTrunkService = crossServerTrunkService;
        localHoleService.setCSConnections(allCSConnections);
    }

    /**
     * Registering as a listener is what routes connector events to onDataReceived; without start
     * no pushes arrive.
     */
    public void start() {
        connectionService.addListener(this);
    }

    public void stop() {
        connectionService.removeListener(this);
    }

    @Override
    public void csGetAll(BiConsumer<Integer, List<CSConnectionDto>> successCallback, Consumer<String> failureCallback) {
        // join registers the callbacks; when it returns false the method returns without starting
        // any request.
        if (!connectionFetch.join(successCallback, failureCallback)) {
            return;
        }
        crossServerTrunkService.csTrunkGetAll((rc, trunks) -> {
            // With no trunks no connection can be local, so the fetch is abandoned instead of
            // requesting connections.
            if (trunks == null || trunks.isEmpty()) {
                connectionFetch.abandon();
                return;
            }
            List<Integer> localTrunkIds = trunks.stream().filter(crossServerTrunkService::localTrunkFilter)
                    .map(CSTrunkDto::getId).toList();
            GetListCSConnectionRequest request = new GetListCSConnectionRequest(
                    String.format("%s:%d", ConnectionUtil.getHostWithProtocol(),
                            ConnectionUtil.getPort()), connectionService.getToken());
            // The list mutation and map rebuild run on the JavaFX thread because allCSConnections
            // is observable and may back UI views.
            request.setSuccessCallback((c, list) -> Platform.runLater(() -> {
                // A connection is kept if any of its points uses a local trunk: with local ids [3,
                // 7], points on trunks [5, 7] are kept, points on [5, 9] are dropped.
                List<CSConnectionDto> permitted = list.stream()
                    .filter(csc -> csc.getPoints().stream()
                    .anyMatch(p -> localTrunkIds.contains(p.getTrunkId()))).toList();
                // Emptied and refilled in place so that the reference held by localHoleService
                // sees the new contents.
                allCSConnections.clear();
                allCSConnections.setAll(permitted);
                localHoleService.rebuildLocalHoleMap();
                connectionFetch.completeSuccess(c, permitted);
            }));
            request.setFailureCallback(connectionFetch::completeFailure);
            request.execute();
        }, failReason -> connectionFetch.abandon());
    }

    @Override
    public void csAdd(CSConnectionDto trunkDto, Consumer<CSConnectionDto> successCallback, Consumer<String> failureCallback) {
        CSConnectionDto.PostCSConnectionRequest request = new CSConnectionDto.PostCSConnectionRequest(
                String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                connectionService.getToken(), trunkDto);
        request.setSuccessCallback(newItem -> {
            allCSConnections.add(newItem);
            localHoleService.rebuildLocalHoleMap();
            successCallback.accept(newItem);
        });
        request.setFailureCallback(failureCallback);
        request.execute();
    }

    @Override
    public void csUpdate(CSConnectionDto trunkDto, Consumer<CSConnectionDto> successCallback, Consumer<String> failureCallback) {
        PutCSConnectionRequest request = new PutCSConnectionRequest(
                String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                connectionService.getToken(), trunkDto);
        request.setSuccessCallback(changed -> {
            // The local copy is found by the id of the sent dto and updated field by field with
            // the server's answer; if it is absent, nothing is added.
            allCSConnections.stream().filter(t -> t.getId().equals(trunkDto.getId())).findAny()
                    .ifPresent(upd -> {
                        upd.setName(changed.getName());
                        upd.setPriority(changed.getPriority());
                        upd.setPoints(changed.getPoints());
                    });
            localHoleService.rebuildLocalHoleMap();
            successCallback.accept(changed);
        });
        request.setFailureCallback(failureCallback);
        request.execute();
    }

    @Override
    public void csDelete(Integer tiDeleteId, Runnable successCallback, Consumer<String> failureCallback) {
        DelCSConnectionRequest request = new DelCSConnectionRequest(String.format("%s:%d",
                ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                connectionService.getToken(), tiDeleteId
        );
        request.setSuccessCallback(() -> {
            // Only the first element with a matching id is removed; the map is rebuilt even when
            // none matched.
            allCSConnections.stream().filter(t -> t.getId().equals(tiDeleteId)).findAny()
                    .ifPresent((csConnectionDto) -> {
                        allCSConnections.remove(csConnectionDto);
                    });
            localHoleService.rebuildLocalHoleMap();
            successCallback.run();
        });
        request.setFailureCallback(failureCallback);
        request.execute();
    }

    @Override
    public String getCrossConnectionNameByChannel(Channel channel) {
        // Reads the "crch" channel setting, falling back to "Cross-channel"; a null channel gives
        // "unknown".
        return channel != null ? channel.getConfigOrDefault("crch", "Cross-channel") : "unknown";
    }

    @Override
    public List<Integer> getUnitedChannelIdsByChannel(Channel channel) {
        // The channel must not be null, since its id is read directly.
        return this.localHoleService.getLinkedChannelIds(channel.getId());
    }

    public CSLocalHoleService getLocalHoleService() {
        return this.localHoleService;
    }

    @Override
    public void onDataReceived(String type, String data) {
        // Other event types are ignored, and an update only reaches the controller;
        // allCSConnections is left unchanged here.
        if ("conn_update".equals(type)) {
            Type dataType = new TypeToken<CSConnectionDto>() {}.getType();
            CSConnectionDto csConnection = gson.fromJson(data, dataType);
            CSConnectionsController csConnectionController = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class).getCrossServerConnectionController();
            if (csConnectionController != null) {
                csConnectionController.onCSUpdated(csConnection);
            }
        }
    }

    /**
     * Checks run in order: the plugin must exist and be enabled, then the trunk service must
     * exist, then the trunk list is fetched asynchronously. Exactly one of onCan or onRejected is
     * called per outcome, with the first local trunk or the rejection reason.
     */
    public static void canCreateCrossConnection(Consumer<CSTrunkDto> onCan,
                                                Consumer<CrossConnectionReject> onRejected) {
        DGUCPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
        if (plugin == null || !plugin.isEnabled()) {
            onRejected.accept(CrossConnectionReject.of(CrossConnectionReject.Reason.PLUGIN_DISABLED));
            return;
        }
        CSTrunkService trunkService = plugin.getCrossServerTrunkService();
        if (trunkService == null) {
            onRejected.accept(CrossConnectionReject.of(CrossConnectionReject.Reason.TRUNK_SERVICE_UNAVAILABLE));
            return;
        }
        trunkService.csTrunkGetAll(
                (rc, trunks) -> {
                    CSTrunkDto localTrunk = pickLocalTrunk(trunks, trunkService::localTrunkFilter);
                    if (localTrunk == null) {
                        onRejected.accept(CrossConnectionReject.of(CrossConnectionReject.Reason.NO_LOCAL_TRUNK));
                    } else {
                        onCan.accept(localTrunk);
                    }
                },
                s -> {
                    logger.error("Unable to get trunc list, server answer:" + s);
                    // The server's answer travels with the rejection so callers can show it.
                    onRejected.accept(CrossConnectionReject.of(CrossConnectionReject.Reason.TRUNK_LIST_FAILED, s));
                }
        );
    }


    /**
     * Returns null for a null list or when no trunk matches, otherwise the first match in list
     * order.
     */
    public static CSTrunkDto pickLocalTrunk(List<CSTrunkDto> trunks, Predicate<CSTrunkDto> isLocal) {
        if (trunks == null) return null;
        return trunks.stream().filter(isLocal).findFirst().orElse(null);
    }

    /**
     * Finds the first connection named nameConnection, adds a point for the given trunk and
     * channel, and sends it through service.csUpdate; with no name match nothing happens. Each
     * listed connection's name must be non-null, since equals is called on it.
     */
    public static void onAnswerListConnectionDto(List<CSConnectionDto> list,
                                                 CSTrunkDto trunk,
                                                 String nameConnection,
                                                 int channelId,
                                                 ICrossChannelConnectionService service) {
        CSConnectionDto dto = list.stream()
                .filter(csConnectionDto -> csConnectionDto.getName().equals(nameConnection))
                .findFirst()
                .orElse(null);
        if (dto != null) {
            CSConnectionDto.CSConnectionPointDto csConnectionPointDto = new CSConnectionDto.CSConnectionPointDto();
            csConnectionPointDto.setTrunkId(trunk.getId());
            csConnectionPointDto.setChannelId(channelId);
            // The point is added to the dto itself before sending, so the object in list carries
            // it even if the update fails.
            dto.getPoints().add(csConnectionPointDto);
            service.csUpdate(dto, ut -> logger.warn("Successful update connection " + dto.getName()),
                    s -> {
                        logger.error("Error update connection " + dto.getName() + ", server answer:" + s);
                        Globals.NOTIFICATION_MANAGER.error(DGUCPlugin.getResourceByName("cross_connection_failed"), s);
                    });
        }
    }

}
