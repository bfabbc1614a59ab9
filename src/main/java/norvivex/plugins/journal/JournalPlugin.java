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
 * The server's journal: its entries, live, with their read state, filter and CSV export.
 */
public class JournalPlugin extends Plugin {

    public static final int SHORTCUT = 6;
    private static final ResourceBundle bundle = ResourceBundle.getBundle(JournalPlugin.class.getName(), Globals.getLocale());

    private final JournalEntryService journalEntryService;
    private JournalView view;

    public JournalPlugin() {
        mWeight = 4000;
        journalEntryService = new JournalEntryService(ConnectionPlugin.getConnectionService());
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("journalPluginIcon"), mWeight);
    }

    /** The key itself when the bundle lacks it. */
    public static String getResourceByName(String name) {
        return bundle.containsKey(name) ? bundle.getString(name) : name;
    }

    @Override
    public Integer getShortcutIndex() {
        return SHORTCUT;
    }

    public JournalEntryService getJournalEntryService() {
        return journalEntryService;
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title") + shortcutToString(getShortcutIndex());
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
    public void enable() {
        view = new JournalView(journalEntryService);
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
        Platform.runLater(() -> view = null);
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
