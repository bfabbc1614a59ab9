/*
 * Keeps the interface language as a translated title in ProfileManager's global table. Both
 * reading and writing skip the Settings storage, because getApplicationSetting and
 * putApplicationSetting are overridden to use getGlobal and putGlobal. createLocale maps a stored
 * title back to a Locale by searching the bundles of every offered language. titleOf goes the
 * other way for the JVM's default locale.
 */
package norvivex.service;

import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import norvivex.profiles.ProfileManager;
import norvivex.settings.Settings;

/**
 * The user interface language. It is application-wide, so it is kept in the profile registry's
 * global table under {@value #GLOBAL_KEY} (where ProfileMigration also puts the language of a
 * single-account installation) rather than in a profile's settings database; it is read before
 * any profile is active.
 *
 * <p>The stored value is the language's title as the Settings page showed it, e.g. the value of
 * {@code language_de} in the bundle of the language in use at that time.
 */
public class LanguageSettings extends Settings {

    public static final int LANGUAGE_ID = 0;

    private static final String GLOBAL_KEY = "language";

    private static final String BUNDLE = "lang.norvivex";

    /** The languages offered on the Settings page, as {@code language_<code>} bundle keys. */
    private static final String[] LANGUAGES = {
            "en", "fa", "fi", "fr", "de", "el", "it", "ru", "he", "es", "pt", "pt_BR", "tr", "nl", "zh_CN",
            "zh_HK", "zh_TW", "cs", "sk", "hu", "pl", "ja", "ar", "hr", "id", "no", "sv", "fil", "fo", "da"};

    /** The title of the language the program starts with while none is stored: the JVM's locale. */
    private final String defaultLanguage = titleOf(Locale.getDefault());

    public LanguageSettings() {
        // Registers the setting with the JVM-derived default, which is null when that locale is
        // not an offered language.
        registerSetting(LANGUAGE_ID, GLOBAL_KEY, defaultLanguage, null);
    }

    @Override
    public String getApplicationSetting(int key, String argument) {
        // The key and argument are ignored, so every key reads the one global language value.
        String stored = ProfileManager.getInstance().getGlobal(GLOBAL_KEY);
        return stored != null ? stored : defaultLanguage;
    }

    @Override
    public boolean putApplicationSetting(int key, String argument, String value) {
        ProfileManager.getInstance().putGlobal(GLOBAL_KEY, value);
        // Returns true whatever putGlobal did.
        return true;
    }

    /** The stored language title, else the default; {@code null} when the JVM's locale is no offered language. */
    public String getSelectedLanguage() {
        return getApplicationSetting(LANGUAGE_ID);
    }

    /**
     * The locale of a language title, looked up in the bundles of all offered languages, since
     * the title was stored in the language in use when it was chosen.
     *
     * @return the locale, or {@code null} when the title names no offered language
     */
    public Locale createLocale(String languageTitle) {
        // The outer loop picks the bundle and the inner loop picks the title key. The first match
        // in LANGUAGES order wins, so a title spelled the same way for two languages resolves to
        // whichever comes first.
        for (String shownIn : LANGUAGES) {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, toLocale(shownIn));
            for (String code : LANGUAGES) {
                String key = "language_" + code;
                // containsKey keeps a bundle that lacks a title from making getString throw
                // MissingResourceException.
                if (bundle.containsKey(key) && bundle.getString(key).equals(languageTitle)) {
                    // Returns the locale of the matched key, not the locale of the bundle it was
                    // found in. For example, the German title of French found in the de bundle
                    // gives fr.
                    return toLocale(code);
                }
            }
        }
        return null;
    }

    /** The locale's title in its own bundle (the full locale first, then its language), or {@code null}. */
    private static String titleOf(Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale);
        // Tries the full locale first, so a pt_BR JVM finds "pt_BR". A de_AT locale is not listed
        // and falls back to "de".
        for (String code : new String[]{locale.toString(), locale.getLanguage()}) {
            if (Arrays.asList(LANGUAGES).contains(code)) {
                // The title comes from the bundle for that locale, so it is written in the
                // locale's own language whenever that bundle exists.
                return bundle.getString("language_" + code);
            }
        }
        // Returns null for a locale whose language is not offered, such as ko. That leaves
        // defaultLanguage null.
        return null;
    }

    private static Locale toLocale(String code) {
        // Splits on the underscore, so "zh_TW" gives Locale.of("zh","TW") and "fil" gives
        // Locale.of("fil"). Any other number of parts uses only the first.
        String[] parts = code.split("_");
        return parts.length == 2 ? Locale.of(parts[0], parts[1]) : Locale.of(parts[0]);
    }
}
