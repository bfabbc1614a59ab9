/*
 * Keeps one shared acceptance flag per channel id, created on first request and kept after that.
 * Writers and row views that pass the same id get the same property.
 */
package norvivex.kotlin.utils.custom.cells.treecells

import java.util.concurrent.ConcurrentHashMap
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty

/**
 * Whether the dispatcher takes the static call requests of a channel into the call queue. The
 * call queue sets it; the channel rows of the tree show it.
 */
class CallQueueChannelAcceptance private constructor() {

    private val acceptStaticCallRequest = SimpleBooleanProperty(false)

    fun isAcceptStaticCallRequestProperty(): BooleanProperty = acceptStaticCallRequest

    companion object {
        private val byChannel = ConcurrentHashMap<Int, CallQueueChannelAcceptance>()

        /**
         * computeIfAbsent gives every caller the same instance for an id, even when the first
         * calls for that id come at the same time.
         */
        @JvmStatic
        fun of(channelId: Int): CallQueueChannelAcceptance =
            byChannel.computeIfAbsent(channelId) { CallQueueChannelAcceptance() }
    }
}
