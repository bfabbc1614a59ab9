package norvivex.plugins;

import norvivex.model.User;

/**
 * An action a plugin offers on a user (shown as a button in the user panel).
 */
public interface UserActionView {
    /** Shows the action for this user (or hides it if it does not apply). */
    void update(User user);

    String getLabelText();

    String getActionCode();

    /** Position of the action among the others; lower comes first. */
    int getIndex();
}
