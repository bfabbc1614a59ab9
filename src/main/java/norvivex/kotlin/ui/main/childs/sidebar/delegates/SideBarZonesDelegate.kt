/*
 * Mirrors the channel plugin's zones into an observable list and an enabled flag that a view can
 * bind to. subscribe registers the listener and then pulls the current zones at once, so zones
 * from before the subscription are shown. Each callback copies its data on the plugin's thread,
 * applies it on the JavaFX thread, and then asks the view to refresh.
 */
package norvivex.kotlin.ui.main.childs.sidebar.delegates

import javafx.application.Platform
import javafx.beans.property.ReadOnlyBooleanProperty
import javafx.beans.property.ReadOnlyBooleanWrapper
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import norvivex.kotlin.ui.main.childs.sidebar.interfaces.IZonesDelegated
import norvivex.model.Zone
import norvivex.plugins.channel.ZoneServiceListener

/**
 * Keeps the zones of the current user for a view, on the JavaFX thread, while subscribed. Zones
 * are enabled when the user has at least one.
 */
class SideBarZonesDelegate(private val delegated: IZonesDelegated) : ZoneServiceListener {

    val zones: ObservableList<Zone> = FXCollections.observableArrayList()

    private val zonesEnabled = ReadOnlyBooleanWrapper(false)

    val isZonesEnabledProperty: ReadOnlyBooleanProperty
        get() = zonesEnabled.readOnlyProperty

    fun subscribe() {
        delegated.channelPlugin.addListener(this)
        onZonesUpdated(delegated.channelPlugin.zones)
    }

    fun unsubscribe() {
        delegated.channelPlugin.removeListener(this)
    }

    override fun onZonesUpdated(zones: List<Zone>) {
        // The copy keeps later changes to the plugin's list out of the queued update. An empty
        // list turns the enabled flag off.
        val copy = ArrayList(zones)
        Platform.runLater {
            this.zones.setAll(copy)
            zonesEnabled.set(copy.isNotEmpty())
            delegated.updateZones()
        }
    }

    override fun onActiveZoneChanged(zone: Zone?) {
        Platform.runLater { delegated.updateZones() }
    }
}
