/*
 * Plugs the journal into the application. It owns one JournalEntryService for the plugin's
 * lifetime and creates a fresh JournalView on each enable. enable() registers the view as a
 * listener before the service's init and start. disable() stops and resets the service and drops
 * the view on the JavaFX thread. Title, type and subtype labels all come from one resource bundle.
 */
package norvivex.plugins.journal;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.journal.entry.JournalEntryService;
import norvivex.plugins.journal.view.JournalView;
import norvivex.settings.SettingsPresenter;

/**
 * The server's event journal: its entries (zone events, lone worker events, ...), read state and
 * unread count, the subtype filter and the CSV export, in the view of the tool bar button.
 */
public class JournalPlugin extends Plugin {
    /**
     * Loaded once when the class initialises, with the locale Globals gives at that moment.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(JournalPlugin.class.getName(), Globals.getLocale());

    private final JournalEntryService journalEntryService;
    private JournalView view;

    public JournalPlugin() {
        // Set before the toggle button is built, because the button takes the weight.
        mWeight = 5100;
        // Built once here, so the same service serves every enable and disable cycle.
        journalEntryService = new JournalEntryService(ConnectionPlugin.getConnectionService());
        pluginToggleButton = new TSPluginToggleButton(getName(), mWeight);
    }

    /**
     * Never throws: the key itself when the bundle lacks it.
     */
    public static String getResourceByName(String name) {
        try {
            return bundle.getString(name);
        } catch (Exception e) {
            return name;
        }
    }

    public JournalEntryService getJournalEntryService() {
        return journalEntryService;
    }

    @Override
    public void enable() {
        view = new JournalView(journalEntryService, pluginToggleButton);
        // Registered before init and start, so the view is already listening when the service
        // begins.
        journalEntryService.addListener(view);
        journalEntryService.init();
        journalEntryService.start();
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        journalEntryService.stop();
        journalEntryService.reset();
        // The view is dropped on the JavaFX thread after work already queued there; until then
        // getView still returns the old view.
        Platform.runLater(() -> view = null);
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Integer getShortcutIndex() {
        // Slot 6 among the plugins' shortcuts.
        return 6;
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
