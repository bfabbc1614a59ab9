/*
 * Lets a zones delegate reach the channel plugin and tell its view to refresh its zones.
 */
package norvivex.kotlin.ui.main.childs.sidebar.interfaces

import norvivex.plugins.channel.ChannelPlugin

/**
 * A view whose zones are kept by a zones delegate.
 */
interface IZonesDelegated {
    val channelPlugin: ChannelPlugin

    /** Called after the zones or the active zone changed. */
    fun updateZones()
}
