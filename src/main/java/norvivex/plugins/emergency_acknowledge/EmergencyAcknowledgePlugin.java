/*
 * Reacts when the server marks an emergency channel as accepted. If the emergency belongs to this
 * client's user and the "accepted" value on the user's current channel is new, it shows an
 * information dialog naming the acceptor. The last value shown is remembered so the same
 * acceptance is never shown twice, and disable forgets it. The plugin offers no view, icon, name,
 * settings or actions.
 */
package norvivex.plugins.emergency_acknowledge;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Tells the user who raised an emergency that a dispatcher accepted it. The server marks the
 * emergency channel with the config "accepted", holding the accepting user's id; each new value is
 * shown once.
 */
public class EmergencyAcknowledgePlugin extends Plugin {

    /**
     * The bundle is looked up once, when the class loads, for the global locale. If it is missing
     * the result is null, and texts fall back to their keys.
     */
    private static final ResourceBundle BUNDLE = loadBundle();

    private String lastAccepted;

    public EmergencyAcknowledgePlugin() {
        mWeight = 1000;
    }

    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle(EmergencyAcknowledgePlugin.class.getName(), Globals.getLocale());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private static String getResourceByName(String name) {
        try {
            // Any lookup failure, such as a missing key, returns the key itself, so the dialog
            // always has some text.
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Called when the emergency channel of the given user carries an acceptance. Only the client of
     * that user reacts.
     */
    public void onAcknowledgeRequestedProcess(int emergencyUserId) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null || currentUser.getId() != emergencyUserId) {
            return;
        }
        // The acceptance is read from the user's current channel, not from a channel passed in,
        // and with no channel nothing is shown.
        Channel channel = currentUser.getChannel();
        String accepted = channel != null ? channel.getConfig("accepted") : null;
        if (accepted == null || accepted.equals(lastAccepted)) {
            return;
        }
        lastAccepted = accepted;

        // A numeric value is taken as a user id and shown as that user's name. A non-numeric
        // value, or an unknown user, shows the value itself. Example: "17" with user 17 known
        // shows that user's name.
        User acceptor = StringUtils.isNumeric(accepted) ? Globals.SERVICE.getUserManager().getUser(Integer.parseInt(accepted)) : null;
        String acceptorName = acceptor != null ? acceptor.getName() : accepted;
        // runLater moves the dialog onto the FX thread whatever thread this method runs on.
        Platform.runLater(() -> Globals.NOTIFICATION_MANAGER.showInformationDialog(
                getResourceByName("title"), getResourceByName("emergency_acknowledged"), acceptorName));
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        // Forgetting the last value lets the same acceptance be shown again after the plugin is
        // enabled again.
        lastAccepted = null;
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
