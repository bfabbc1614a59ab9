/*
 * On a mouse click, looks up the cross-server connection whose name equals the
 * crossServerConnectionName of the view's current channel item, then asks the DGUC plugin's
 * cross-channel service to delete it by id. The success callback refreshes the plugin's connection
 * list and logs a message, and the error callback logs the error; nothing happens when no
 * connection matches.
 */
package norvivex.kotlin.utils.custom.cells.activecallpttlist

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import norvivex.Globals
import norvivex.plugins.dguc.DGUCPlugin
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto

class MergeMarkerClickHandler(private val view: MyCallListCellView): EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        val dgucPlugin = Globals.SERVICE.pluginManager.getPlugin(DGUCPlugin::class.java)
        // Only the first matching connection is deleted, even if several share the name.
        val crossConnection = dgucPlugin.crossServerConnectionController.crossServerConnections.stream()
                .filter { isCurrentConnection(this.view, it) }.findFirst()
        if (crossConnection.isPresent) {
            dgucPlugin.crossChannelConnectionService
                    .csDelete(crossConnection.get().id, Runnable {
                        dgucPlugin.updateCrossConnectionList()
                        view.logger.warn("calls merging dropped successfully")
                    },
                            { error -> view.logger.error("Error remove connection between calls: $error") })
        }
    }

    private fun isCurrentConnection(
        view: MyCallListCellView,
        connection: CSConnectionDto
    ): Boolean {
        // When the view has no current channel item, the name is compared against null.
        return connection.name.equals(view.callItem.currentChannelItem?.crossServerConnectionName)
    }
}
