/*
 * Callback through which a user model reports that its state changed.
 */
package norvivex.model;

/**
 * Told when a user's state changed; {@link User#isChanged(int)} says which fields.
 */
public interface OnUserChangeListener {
    void onUserChanged(User user);
}
