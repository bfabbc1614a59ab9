package norvivex.plugins.ofsV3;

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
 * The issue tracker (OFS) plugin and its texts, which other plugins share too (e.g. "loading").
 */
public class OfsV3Plugin extends Plugin {

    private static final String RESOURCE_BASE_NAME = OfsV3Plugin.class.getPackage().getName() + ".OfsV3Plugin";
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    /**
     * A missing key gives the key itself.
     */
    public static String getResourceByName(String name) {
        try {
            return BUNDLE.getString(name);
        } catch (Exception exception) {
            return name;
        }
    }

    /**
     * The text of the key formatted with the arguments, e.g. "Issue #%s" with 42.
     */
    public static String getResourceByName(String name, Object... args) {
        return String.format(getResourceByName(name), args);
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
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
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
