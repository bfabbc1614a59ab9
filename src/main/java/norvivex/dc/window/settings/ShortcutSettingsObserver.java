/*
 * Records keyboard shortcuts claimed by the settings pages in a static map from key name to page
 * title, so that any page can detect a key already taken by another page. Pages claim their stored
 * keys on initialise and their edited keys on validate. Both methods are synchronized on the class
 * because the map is shared.
 */
package norvivex.dc.window.settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the keyboard shortcuts claimed by the settings pages of the open settings window, so a key
 * given to two pages can be found. SettingsView clears it before the pages initialise.
 */
public final class ShortcutSettingsObserver {

    /**
     * Reports only the case where a shortcut conflicts with another page.
     */
    private static final Logger logger = LoggerFactory.getLogger(ShortcutSettingsObserver.class.getName());

    /**
     * Shortcut → title of the page that claimed it first.
     */
    private static final Map<String, String> shortcuts = new HashMap<>();

    private ShortcutSettingsObserver() {
    }

    /**
     * After this call every key is free again, so claims made in an earlier opening of the window
     * do not count.
     */
    public static synchronized void clearShortcuts() {
        shortcuts.clear();
    }

    /**
     * Claims the shortcut for the page with this title. A blank shortcut claims nothing.
     *
     * @return the title of another page that already uses the shortcut, or null when it is free
     */
    public static synchronized String shortcutValidate(String shortcut, String title) {
        // An empty or blank field means no key is set, so it can never conflict with another page.
        if (StringUtils.isBlank(shortcut)) {
            return null;
        }
        // putIfAbsent stores the title only when the key is new and otherwise returns the existing
        // owner, so the first page to claim a key keeps it.
        String owner = shortcuts.putIfAbsent(shortcut, title);
        // A page claiming its own key again passes; for example, a page re-validating "F1" that it
        // claimed on initialise gets null.
        if (owner == null || owner.equals(title)) {
            return null;
        }
        logger.warn("Shortcut {} of {} is already used by {}", shortcut, title, owner);
        // For example, if page A holds "F1" and page B asks for it, B gets "A" back and the map is
        // left unchanged.
        return owner;
    }
}
