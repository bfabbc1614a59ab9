/*
 * Contract between the settings code and its storage: values are stored and read back as plain
 * strings under string keys.
 */
package norvivex.settings;

/**
 * Storage of the settings as string key-value pairs.
 */
public interface ISettingsProvider {

    /** @return the stored value, or {@code null} when there is none */
    String getApplicationSetting(String key);

    void putApplicationSetting(String key, String value);

    /** Releases the storage; the provider is not used afterwards. */
    void close();
}
