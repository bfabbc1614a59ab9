/*
 * Registers the connection settings of a profile with Settings by number and name. Only autoLogin
 * and runMinimized get a default, which is "false".
 */
package norvivex.service;

import norvivex.settings.Settings;

/**
 * Connection settings of the active profile. Ids: 0 port, 1 server host, 2 user name, 3 stored
 * password (see LoginController.HASH_CODE_START), 4 auto-login, 5 server version ("5.4" sends
 * the password as typed), 6 start minimised, 8 side bar grip size.
 */
public class ConnectionSettings extends Settings {

    public ConnectionSettings() {
        registerSetting(0, "port", null, null);
        registerSetting(1, "server", null, null);
        registerSetting(2, "username", null, null);
        registerSetting(3, "password", null, null);
        registerSetting(4, "autoLogin", "false", null);
        registerSetting(5, "serverVersion", null, null);
        registerSetting(6, "runMinimized", "false", null);
        // Id 7 is not registered, and grubSize takes 8.
        registerSetting(8, "grubSize", null, null);
    }
}
