/*
 * Stores the phone-book column layout as one text setting. It is parsed into a ColumnLayout on
 * read and written back with toText.
 */
package norvivex.plugins.phone_book;

import norvivex.settings.Settings;

/**
 * Phone-book settings of the active profile: the column layout of the table.
 */
public class PhoneBookSettings extends Settings {

    private static final int COLUMN_LAYOUT = 0;

    public PhoneBookSettings() {
        // The empty default parses to the default layout.
        registerSetting(COLUMN_LAYOUT, "phoneBookColumnLayout", "", null);
    }

    public ColumnLayout getColumnLayout() {
        return ColumnLayout.parse(getApplicationSetting(COLUMN_LAYOUT));
    }

    public void putColumnLayout(ColumnLayout layout) {
        putApplicationSetting(COLUMN_LAYOUT, layout.toText());
    }
}
