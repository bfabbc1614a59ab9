/*
 * The plugin object that the host enables and disables. enable renews the Redmine manager
 * singleton and builds a view that registers its observers. disable detaches the view and queues
 * its release. The static text lookup falls back to the key itself, so a missing text never
 * throws. The visible-column helpers go through the manager's project settings and write changes
 * back to the server.
 */
package norvivex.plugins.ofsV3;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;
import norvivex.plugins.ofsV3.view.settings.OfsV3SettingsPresenter;
import norvivex.settings.SettingsPresenter;

/**
 * The issue tracker (OFS) plugin and its texts, which other plugins share too (e.g. "loading").
 * Enabled, it starts the Redmine manager and shows its view from the header's tool bar.
 */
public class OfsV3Plugin extends Plugin {

    /**
     * The base name is this package plus OfsV3Plugin, so the bundle is looked up beside the class.
     */
    private static final String RESOURCE_BASE_NAME = OfsV3Plugin.class.getPackage().getName() + ".OfsV3Plugin";
    /**
     * Loaded once, when the class is initialized, for the locale Globals gives at that time.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    /**
     * Set by enable and cleared by disable. It is null while the plugin is disabled, so getView
     * returns null and editIssue does nothing then.
     */
    private OfsV3PluginView view;

    public OfsV3Plugin() {
        // mWeight is also passed to the toggle button, so it has to be set before the button is
        // built.
        mWeight = 7000;
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("ofsPluginIcon"), mWeight);
    }

    /**
     * A missing key gives the key itself.
     */
    public static String getResourceByName(String name) {
        try {
            return BUNDLE.getString(name);
        } catch (Exception exception) {
            // Any failure, MissingResourceException included, returns the key, so a missing text
            // shows its key instead of failing.
            return name;
        }
    }

    /**
     * The text of the key formatted with the arguments, e.g. "Issue #%s" with 42.
     */
    public static String getResourceByName(String name, Object... args) {
        // The looked-up text serves as the format pattern; for a missing key, the key itself does.
        // Too few arguments for the pattern's specifiers throws MissingFormatArgumentException.
        return String.format(getResourceByName(name), args);
    }

    @Override
    public OfsV3PluginView getView() {
        return view;
    }

    /** Opens the issue in an editor tab of the view. */
    public void editIssue(RedmineIssue issue) {
        if (view != null) {
            view.openIssueFromNotify(issue);
        }
    }

    /** The table's columns kept in the host project's settings (comma-separated ids), or null. */
    public String getVisibleColumns() {
        RedmineManager manager = RedmineManager.getInstance();
        // Null when there is no manager instance or it has no project settings.
        return manager != null && manager.getOFSProjectSettings() != null
                ? manager.getOFSProjectSettings().getVisibleColumns() : null;
    }

    /** Keeps the table's columns in the host project's settings, on the server. */
    public void updateVisibleColumns(String visibleColumns) {
        RedmineManager manager = RedmineManager.getInstance();
        // Without a manager or settings nothing happens, and the columns are not kept.
        if (manager != null && manager.getOFSProjectSettings() != null) {
            manager.getOFSProjectSettings().setVisibleColumns(visibleColumns);
            // The local settings object changes first; then updateProject writes the project back
            // to the server.
            manager.updateProject();
        }
    }

    @Override
    public Integer getShortcutIndex() {
        return 2;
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
        // A new presenter on every call.
        return new OfsV3SettingsPresenter();
    }

    /**
     * A new manager and view for this connection; the view starts reading the reference data.
     */
    @Override
    public void enable() {
        // The steps run in order: the manager is reset, then the view is built and its observers
        // registered, and enabled is set last, once the view is in place.
        RedmineManager.SingletonHolder.reInit();
        view = new OfsV3PluginView(this);
        view.registerObservers();
        enabled = true;
    }

    @Override
    public void disable() {
        // enabled and view are cleared first, and the view is held in a local so the field can be
        // nulled before the old view is taken down.
        enabled = false;
        OfsV3PluginView old = view;
        view = null;
        if (old != null) {
            old.unregisterObservers();
            // Observers are detached at once, while free is queued on the JavaFX application
            // thread rather than run here.
            Platform.runLater(old::free);
        }
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        // Null, not an empty list.
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
