package norvivex.plugins.chat2.contact;

/**
 * The chat's contacts (users and channels a message can go to).
 */
public class ContactManager {
}
