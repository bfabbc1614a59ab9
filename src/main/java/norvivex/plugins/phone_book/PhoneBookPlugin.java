/*
 * Wires the phone book into the application. It owns one PhoneBookService and builds the
 * PhoneBookViewController on the first enable, then starts both; disable stops them again. Texts
 * come from a resource bundle named after the class for the global locale, and canEdit checks the
 * current user's editor config.
 */
package norvivex.plugins.phone_book;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.phone_book.view.PhoneBookViewController;
import norvivex.settings.SettingsPresenter;

/**
 * The server phone book: the "phones" book of the server's phonebook API in a table, kept in sync
 * while the plugin runs. Users whose config {@code phonebook_editor} is "1" may edit it.
 */
public class PhoneBookPlugin extends Plugin {

    /**
     * Loaded once when the class initializes, so a later locale change is not picked up.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(PhoneBookPlugin.class.getName(), Globals.getLocale());

    /** The user config that makes a user a phone-book editor ("1"). */
    public static final String EDITOR_CONFIG = "phonebook_editor";

    private final PhoneBookService service = new PhoneBookService();
    private PhoneBookViewController viewController;

    public PhoneBookPlugin() {
        // The weight is set before the toggle button is built, because the button receives it.
        mWeight = 950;
        // getName already runs here and reads the bundle's "title" text.
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("phoneBookPluginIcon"), mWeight);
    }

    /** Never throws: returns the key itself when the key is not in the bundle. */
    public static String getResourceByName(String name) {
        try {
            return bundle.getString(name);
        } catch (Exception e) {
            // Catching Exception also covers a missing key, so callers see the raw key instead of
            // an error.
            return name;
        }
    }

    /** Whether the current user may create, edit, delete, import and export contacts. */
    public static boolean canEdit() {
        User user = Globals.SERVICE.getUserManager().getCurrentUser();
        // A missing config defaults to "0", so a user edits only with an explicit "1"; having no
        // current user also means no editing.
        return user != null && "1".equals(user.getConfigOrDefault(EDITOR_CONFIG, "0"));
    }

    public PhoneBookService getService() {
        return service;
    }

    public PhoneBookViewController getViewController() {
        return viewController;
    }

    @Override
    public void enable() {
        // The controller is created once and reused across enable and disable cycles, always
        // holding the same service.
        if (viewController == null) {
            viewController = new PhoneBookViewController(service);
        }
        // The controller starts before the service begins its periodic syncs.
        viewController.start();
        service.start();
        enabled = true;
    }

    @Override
    public void onConnected() {
        // Hands the event to the controller on the FX thread; before the first enable there is no
        // controller and the event is dropped.
        Platform.runLater(() -> {
            if (viewController != null) {
                viewController.onConnected();
            }
        });
    }

    @Override
    public void disable() {
        // The flag is cleared first, then syncing stops before the view controller does.
        enabled = false;
        service.stop();
        if (viewController != null) {
            viewController.stop();
        }
    }

    @Override
    public Node getView() {
        // Null until the first enable.
        return viewController != null ? viewController.getView() : null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title");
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
