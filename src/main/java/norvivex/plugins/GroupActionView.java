package norvivex.plugins;

/**
 * An action a plugin offers on a group of selected users.
 */
public interface GroupActionView {
}
