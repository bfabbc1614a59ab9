package norvivex.plugins.notificationpane.events;

/**
 * Event bus event of a clicked call-request notification: the call queue is to be shown.
 */
public class OpenCallQueueJournalEvent {
}
