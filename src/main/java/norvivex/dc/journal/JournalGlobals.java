/*
 * Loads the Journal resource bundle once, at class initialisation, for the application's locale.
 */
package norvivex.dc.journal;

import java.util.ResourceBundle;

import norvivex.Globals;

/**
 * Texts of the user notification dialogs.
 */
public final class JournalGlobals {

    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("lang.Journal", Globals.getLocale());

    private JournalGlobals() {
    }
}
