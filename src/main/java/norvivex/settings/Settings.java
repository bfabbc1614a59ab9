package norvivex.settings;

import java.util.HashMap;
import java.util.Map;

import norvivex.dc.core.NorvivexDC;
import norvivex.service.ConnectionSettings;
import norvivex.validation.Validator;

/**
 * Settings are keyed by int ids. A key must be registered through registerSetting before it is
 * read or written, otherwise both accessors throw IllegalArgumentException.
 */
public class Settings {

    private ISettingsProvider provider;
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<Integer, String> defaults = new HashMap<>();
    private final Map<Integer, Validator> validators = new HashMap<>();
    /**
     * Keyed by the observer itself, so adding the same observer twice keeps a single entry.
     * Notification order follows HashMap iteration and is unspecified.
     */
    private final Map<Object, SettingsObserver> observers = new HashMap<>();

    /**
     * Устанавливает текущего провайдера данных.
     *
     * @param settingsProvider провайдер данных.
     */
    public void setProvider(ISettingsProvider settingsProvider) {
        provider = settingsProvider;
    }

    /**
     * Возвращает строковое значение настройки.
     *
     * @param key ключ значения.
     * @return значение настройки с запрошенным ключом. Если значение для
     * указанного ключа не установлено, возвращается значение по-умолчанию или
     * <code>null</code>.
     */
    public String getApplicationSetting(int key) {
        NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        return getApplicationSetting(key, "");
    }

    /**
     * Связывает данное значение с данным ключом и сохраняет полученную пару
     * "ключ-значение". Если ранее с данным ключом уже было связано некоторое
     * значение, оно заменяется новым.
     *
     * @param key ключ значения.
     * @param value сохраняемое значение.
     * @return <code>true</code>, если новое значение прошло валидацию.
     * <code>false</code> в противном случае.
     */
    public boolean putApplicationSetting(int key, String value) {
        return putApplicationSetting(key, "", value);
    }

    /**
     * Связывает данное значение с данным ключом и сохраняет полученную пару
     * "ключ-аргумент-значение". Если ранее с данными ключом и аргументом уже
     * было связано некоторое значение, оно заменяется новым.
     *
     * @param key ключ значения.
     * @param argument аргумент.
     * @param value сохраняемое значение.
     * @return <code>true</code>, если новое значение прошло валидацию.
     * <code>false</code> в противном случае.
     */
    public boolean putApplicationSetting(int key, String argument, String value) {
        if (names.get(key) == null) {
            throw new IllegalArgumentException("Key does not exist");
        }
        if (!isValid(key, value)) {
            return false;
        }
        // The comparison uses the effective value, default included. Writing a value equal to the
        // current default when nothing is stored skips the provider and notifies no one.
        if (getApplicationSetting(key, argument) == null || !getApplicationSetting(key, argument).equals(value)) {
            provider.putApplicationSetting(getStringKey(key, argument), value);
            notifyObservers(key);
        }
        return true;
    }

    /**
     * Возвращает строковое значение настройки для данных ключа и аргумента.
     *
     * @param key ключ значения.
     * @param argument аргумент.
     * @return значение настройки для с запрошенными ключом и аргументом. Если
     * значение для указанной пары не установлено, использует значение
     * по-умолчанию для указанного ключа, или возвращается <code>null</code>.
     */
    public String getApplicationSetting(int key, String argument) {
        if (names.get(key) == null) {
            throw new IllegalArgumentException("Key does not exist");
        }
        String val = provider.getApplicationSetting(getStringKey(key, argument));
        // A stored value that fails the validator is ignored in favour of the default, which may
        // be null.
        return val != null && isValid(key, val) ? val : defaults.get(key);
    }

    public boolean isValid(int key, String value) {
        Validator v = validators.get(key);
        // Keys registered without a validator accept any value, null included.
        return v == null || v.isValid(value);
    }

    public void addSettingsObserver(SettingsObserver o) {
        observers.put(o, o);
    }

    public void removeSettingsObserver(SettingsObserver o) {
        observers.remove(o);
    }

    protected void registerSetting(int key, String name, String defaultValue, Validator v) {
        names.put(key, name);
        defaults.put(key, defaultValue);
        if (v != null) {
            validators.put(key, v);
        }
    }

    private String getStringKey(int key, String argument) {
        // Every put or get with a null argument throws NullPointerException here.
        if (argument == null) {
            throw new NullPointerException();
        }
        // The stored key joins the concrete class name, the setting name and the argument with no
        // separator, so subclasses never share entries. With the empty argument the key is just
        // class name plus setting name.
        return getClass().getName().concat(names.get(key)).concat(argument);
    }

    /**
     * Observers run synchronously on the caller's thread, after the provider has been written.
     */
    private void notifyObservers(int key) {
        for (SettingsObserver o : observers.values()) {
            o.onSettingsChanged(this, key);
        }
    }
}
