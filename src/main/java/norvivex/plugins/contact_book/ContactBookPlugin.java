/*
 * Plugin with no view, icon, protocol handler or action views. It takes its title from a resource
 * bundle, returns a new settings presenter on every call, and calls ContactBookManager.start once
 * the server connection is up. enable and disable only flip the inherited flag.
 */
package norvivex.plugins.contact_book;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Contact book plugin. It holds the contact book texts; the books themselves are kept by
 * ContactBookManager.
 */
public class ContactBookPlugin extends Plugin {

    /**
     * Resolves to norvivex.plugins.contact_book.ContactBookPlugin, so the properties files sit
     * next to this class.
     */
    private static final String RESOURCE_BASE_NAME = ContactBookPlugin.class.getPackage().getName() + ".ContactBookPlugin";
    /**
     * Loaded once at class initialization with the locale current at that time.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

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
        // Throws MissingResourceException if the bundle has no "title" key.
        return BUNDLE.getString("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return new ContactBookSettingsPresenter();
    }

    @Override
    public void enable() {
        enabled = true;
    }

    /** Applies the stored choice: a book left on is turned on again. */
    @Override
    public void onConnected() {
        ContactBookManager.start();
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        // Both action view methods return null, not an empty list.
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
