package norvivex.kotlin.utils.custom.cells.treecells

/**
 * Posted on the event bus when the dispatcher took on a call (e.g. accepted an emergency request),
 * so the calls panel switches to "My calls".
 */
class MyCallsUpdateEvent
