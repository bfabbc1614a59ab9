/*
 * Typed access to three registered settings: the on/off flag and two id books keyed by owner.
 * Books are read through parse and written through join, so a set written for an owner comes back
 * with the same ids in the same order.
 */
package norvivex.plugins.contact_book;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import norvivex.dc.core.NorvivexDC;
import norvivex.settings.Settings;

/**
 * Contact book settings of the active profile: whether the book filters users and channels, and
 * the books themselves, stored per owner (the user id is the argument) as comma-separated ids.
 */
public class ContactBookSettings extends Settings {

    /**
     * Keys passed to registerSetting and to every get and put call; each one names a single
     * setting.
     */
    private static final int ENABLED = 0;
    private static final int USER_BOOK = 1;
    private static final int CHANNEL_BOOK = 2;

    public ContactBookSettings() {
        registerSetting(ENABLED, "contactBookEnabled", "false", null);
        registerSetting(USER_BOOK, "userBook", "", null);
        registerSetting(CHANNEL_BOOK, "channelBook", "", null);
    }

    public static ContactBookSettings getInstance() {
        return NorvivexDC.SETTINGS.getSettings(ContactBookSettings.class);
    }

    public boolean isContactBookEnabled() {
        // Only "true", in any letter case, gives true; the default "false" and any other value
        // give false.
        return Boolean.parseBoolean(getApplicationSetting(ENABLED));
    }

    public void setContactBookEnabled(boolean enabled) {
        putApplicationSetting(ENABLED, String.valueOf(enabled));
    }

    public Set<Integer> getUserBook(int ownerId) {
        return parse(getApplicationSetting(USER_BOOK, String.valueOf(ownerId)));
    }

    public void setUserBook(int ownerId, Set<Integer> ids) {
        putApplicationSetting(USER_BOOK, String.valueOf(ownerId), join(ids));
    }

    public Set<Integer> getChannelBook(int ownerId) {
        return parse(getApplicationSetting(CHANNEL_BOOK, String.valueOf(ownerId)));
    }

    public void setChannelBook(int ownerId, Set<Integer> ids) {
        putApplicationSetting(CHANNEL_BOOK, String.valueOf(ownerId), join(ids));
    }

    /**
     * Splits on commas, skips blank parts and trims the rest: "3, 5,,3" gives {3, 5}, with the
     * repeat dropped and first-seen order kept. Null gives an empty set. A part that is not a
     * whole number makes parseInt throw NumberFormatException.
     */
    private static Set<Integer> parse(String value) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.isBlank()) {
                    ids.add(Integer.parseInt(part.trim()));
                }
            }
        }
        return ids;
    }

    private static String join(Set<Integer> ids) {
        // Joins with no spaces, so {3, 5} is stored as "3,5"; an empty set is stored as the empty
        // string, which parse reads back as an empty set.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
