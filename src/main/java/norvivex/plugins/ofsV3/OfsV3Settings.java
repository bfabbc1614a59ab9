/*
 * Local settings of the issue tracker, registered under fixed ids with their defaults.
 */
package norvivex.plugins.ofsV3;

import norvivex.settings.Settings;

/**
 * Local settings of the issue tracker. Ids: 0 Redmine host, 1 Redmine port (both taken from the
 * connection), 3 CSV import creates unknown issues ("true"/"false").
 */
public class OfsV3Settings extends Settings {

    public OfsV3Settings() {
        registerSetting(0, "redmineHost", null, null);
        registerSetting(1, "redminePort", null, null);
        // The only non-null default: CSV autocreate starts as "false". Host and port start as
        // null.
        registerSetting(3, "csvAutocreate", "false", null);
    }
}
