package norvivex.service;

import norvivex.settings.Settings;

/**
 * Call settings of the active profile, edited on the Calls page of the Settings window.
 */
public class CallSettings extends Settings {
}
