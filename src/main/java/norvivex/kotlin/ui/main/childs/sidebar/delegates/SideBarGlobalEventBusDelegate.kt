/*
 * Bridges the application's event bus to the side bar fragment. The bus calls the @Subscribe
 * methods: the first moves to the JavaFX thread before opening a channel's menu, and the second
 * refills the lists after settings change.
 */
package norvivex.kotlin.ui.main.childs.sidebar.delegates

import com.google.common.eventbus.Subscribe
import javafx.application.Platform
import javafx.scene.control.ContextMenu
import norvivex.dc.window.settings.SettingsUpdatedEvent
import norvivex.kotlin.ui.main.childs.sidebar.fragment.SideBarFragment
import norvivex.model.Channel

/**
 * Asks the side bar to show the channel in the tree with the context menu open (the channel's own
 * menu if contextMenu is null).
 */
class OpenChannelContextMenuEvent(val channel: Channel, val contextMenu: ContextMenu?)

/**
 * The side bar's subscriber on the application's event bus (registered while the side bar
 * listens); it hands the events to the fragment.
 */
class SideBarGlobalEventBusDelegate(private val fragment: SideBarFragment) {

    @Subscribe
    fun onOpenChannelContextMenu(event: OpenChannelContextMenuEvent) {
        // The bus may deliver on any thread, so the menu work is queued on the JavaFX thread.
        Platform.runLater { fragment.openContextMenuOnChannel(event.channel, event.contextMenu) }
    }

    /**
     * Saved settings (contact book, sorting) may change what the tree shows. A fragment that does
     * not take channels and users one by one from the bus refills itself.
     */
    @Subscribe
    fun onSettingsUpdated(event: SettingsUpdatedEvent) {
        // A refill runs when either channels or users are not taken one by one. Only when both are
        // taken one by one does nothing happen.
        if (!fragment.addChannelsOnSubscribe() || !fragment.addUsersOnSubscribe()) {
            fragment.updateList()
        }
    }
}
