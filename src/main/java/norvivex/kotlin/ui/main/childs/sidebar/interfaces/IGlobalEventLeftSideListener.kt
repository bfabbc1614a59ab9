package norvivex.kotlin.ui.main.childs.sidebar.interfaces

import javafx.scene.control.ContextMenu
import norvivex.model.Channel

/**
 * What the left side (channel/user tree) does for events of the application's event bus.
 */
interface IGlobalEventLeftSideListener {
    /** Shows the channel in the tree and opens the context menu on it (its own one if null). */
    fun openContextMenuOnChannel(ch: Channel, cm: ContextMenu?)

    /**
     * Whether the tree takes channels one by one from its subscriptions only; if not, it refills
     * itself when the bus says that what it shows may have changed.
     */
    fun addChannelsOnSubscribe(): Boolean

    /** The same for the users. */
    fun addUsersOnSubscribe(): Boolean
}
