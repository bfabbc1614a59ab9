/*
 * Keeps one settings provider and caches one Settings instance per class, each wired to that
 * provider. getSettings creates instances lazily on first request, and reinit replaces the
 * provider under every cached instance.
 */
package norvivex.settings;

import java.util.HashMap;
import java.util.Map;

import norvivex.Globals;

public class SettingsManager {

    private ISettingsProvider provider;
    private Map<Class, Settings> settings;
    
    public void init() {
        if (provider == null) {
            provider = new H2SettingsProvider();
        }
        if (settings == null) {
            settings = new HashMap<>();
        }
    }
    
    /**
     * The old provider is closed before its replacement is made, and each cached Settings is
     * repointed, so objects handed out earlier keep working on the new provider.
     */
    public void reinit() {
        if (provider != null) {
            provider.close();
        }
        provider = new H2SettingsProvider();
        if (settings == null) {
            settings = new HashMap<>();
        } else {
            for (Settings s : settings.values()) {
                s.setProvider(provider);
            }
        }
        Globals.refreshDebugMode();
    }

    public <T extends Settings> T getSettings(Class<T> c) {
        init();
        if (!settings.containsKey(c)) {
            try {
                T s = c.newInstance();
                s.setProvider(provider);
                settings.put(c, s);
            } catch (InstantiationException | IllegalAccessException ex) {
                org.slf4j.LoggerFactory.getLogger(SettingsManager.class.getName()).error(ex.getMessage());
                Globals.NOTIFICATION_MANAGER.error(ex);
            }
        }
        // If reflective construction failed, nothing was stored for the class, so this returns
        // null.
        return (T) settings.get(c);
    }

}
