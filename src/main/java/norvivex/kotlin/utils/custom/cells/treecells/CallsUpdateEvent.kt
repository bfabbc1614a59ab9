package norvivex.kotlin.utils.custom.cells.treecells

/**
 * Posted on the event bus when a channel was added, so the calls lists filter again and recompute
 * their link icons.
 */
class CallsUpdateEvent
