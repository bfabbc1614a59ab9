/*
 * Owns the trunk service and, when started, asks it once for the trunk list. A successful read
 * triggers a rebuild of the shared hole map on the FX thread, and a failure is only logged. The
 * trunks that were read are kept by the service and reached through the getters.
 */
package norvivex.plugins.dguc.cross_server;

import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkDto;
import norvivex.plugins.dguc.cross_server.service_trunk.CSTrunkService;

/**
 * Holds the trunk service and reads the trunks once started; the hole map is rebuilt once they are known.
 */
public class CSTrunksController {
    private static final Logger logger = LoggerFactory.getLogger(CSTrunksController.class.getName());

    private final CSLocalHoleService localHoleService;
    private final CSTrunkService crossServerTrunkService = new CSTrunkService();

    public CSTrunksController(CSLocalHoleService localHoleService) {
        this.localHoleService = localHoleService;
    }

    public void start() {
        // The code and list passed to this callback are not used here, since the service already
        // stores the list.
        crossServerTrunkService.csTrunkGetAll((code, trunks) -> javafx.application.Platform.runLater(localHoleService::rebuildLocalHoleMap),
                failure -> logger.warn("Unable to get the trunk list: {}", failure));
    }

    public CSTrunkService getCrossServerTrunkService() {
        return crossServerTrunkService;
    }

    public ObservableList<CSTrunkDto> getServerConnectionTrunks() {
        return crossServerTrunkService.getTrunks();
    }
}
