package norvivex.kotlin.utils.custom.cells.treecells

/**
 * Posted on the event bus when the state of one of the dispatcher's calls changed, so the
 * "my calls" lists filter and sort again.
 */
class MyCallsRefreshEvent
