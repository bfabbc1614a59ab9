/*
 * Holds the chat's lang.Chat resource bundle, loaded once for the app locale when the class is
 * first used; it cannot be instantiated.
 */
package norvivex.plugins.chat2;

import java.util.ResourceBundle;

import norvivex.Globals;

/**
 * Texts of the chat's face recognition of images.
 */
public final class ChatGlobals {

    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("lang.Chat", Globals.getLocale());

    private ChatGlobals() {
    }
}
