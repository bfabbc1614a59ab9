package norvivex.dc.window.settings;

/**
 * Posted on Globals.EVENT_BUS after the settings window has saved its pages and closed.
 */
public class SettingsUpdatedEvent {
}
