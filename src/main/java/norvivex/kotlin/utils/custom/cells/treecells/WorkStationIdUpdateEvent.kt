package norvivex.kotlin.utils.custom.cells.treecells

/**
 * Posted on the event bus when the workstation id of the current user changed, so the "my calls"
 * list filters again.
 */
class WorkStationIdUpdateEvent
