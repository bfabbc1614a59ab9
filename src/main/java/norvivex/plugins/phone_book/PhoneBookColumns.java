/*
 * Holds the resource keys of the five columns in table order and lays synced titles from the
 * server over the localized defaults.
 */
package norvivex.plugins.phone_book;

import java.util.ArrayList;
import java.util.List;

/**
 * The five phone-book columns: their resource keys and the titles in effect.
 */
public final class PhoneBookColumns {

    private static final String[] KEYS = {"col_category", "col_description", "col_name", "col_addinfo", "col_number"};

    private PhoneBookColumns() {
    }

    /** The resource key of the column's default title. */
    public static String titleKey(int index) {
        // index must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
        return KEYS[index];
    }

    /** The default titles, from the plugin's texts. */
    public static List<String> defaultTitles() {
        List<String> titles = new ArrayList<>();
        for (String key : KEYS) {
            // A key missing from the bundle yields the key itself, through getResourceByName.
            titles.add(PhoneBookPlugin.getResourceByName(key));
        }
        return titles;
    }

    /** The synced title of each column where it is set, the default elsewhere. */
    public static List<String> titles(List<String> synced, List<String> defaults) {
        List<String> titles = new ArrayList<>(defaults);
        // A null synced list leaves the defaults, and synced entries beyond the defaults are
        // ignored. For example, synced ["", "Info"] over five defaults changes only column 1.
        for (int i = 0; synced != null && i < synced.size() && i < titles.size(); i++) {
            String title = synced.get(i);
            if (title != null && !title.isBlank()) {
                titles.set(i, title);
            }
        }
        return titles;
    }
}
