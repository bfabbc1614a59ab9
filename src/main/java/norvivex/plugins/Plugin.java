package norvivex.plugins;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;

import norvivex.dc.core.NorvivexDC;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.service.ProtocolProvider;
import norvivex.service.ShortcutSettings;
import norvivex.settings.SettingsPresenter;

/**
 * A feature of the console. The plugin manager creates every plugin once, enables it when the
 * connection is up and disables it when the connection goes down.
 */
public abstract class Plugin {
    /** Order of the plugin's toolbar button and of the plugin in the manager's list; lower comes first. */
    protected int mWeight = 0;
    /** Set by enable(), cleared by disable(). */
    protected boolean enabled = false;
    /** The plugin's toolbar button, or null for a plugin without one. */
    protected TSPluginToggleButton pluginToggleButton;

    public abstract Node getView();

    public abstract Image getIcon();

    public abstract String getName();

    public abstract ProtocolHandler getProtocolHandler();

    public abstract SettingsPresenter getSettingsView();

    public abstract void enable();

    public abstract void disable();

    public abstract List<UserActionView> createUserActionViews();

    public abstract GroupActionView createGroupActionView();

    public boolean isEnabled() {
        return enabled;
    }

    public int getWeight() {
        return mWeight;
    }

    /** Called before the connection is made, so the plugin can add handlers to the message stream. */
    public void onBeforeConnected(ProtocolProvider provider) {
    }

    /** Called once the connection is up and the plugin is enabled. */
    public void onConnected() {
    }

    /** Called before the connection is closed, while messages can still be sent. */
    public void onBeforeDisconnected() {
    }

    /** Called after the connection went down. */
    public void onDisconnected() {
    }

    public TSPluginToggleButton getToolbarButton() {
        return pluginToggleButton;
    }

    /** The ShortcutSettings id of the plugin's shortcut, or null. */
    public Integer getShortcutIndex() {
        return null;
    }

    public void setDebug(boolean debug) {
    }

    /** " (KEY)" for the shortcut with that ShortcutSettings id, or "" when none is set. */
    protected String shortcutToString(Integer shortcutIndex) {
        if (shortcutIndex == null) {
            return "";
        }
        String key = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class).getApplicationSetting(shortcutIndex);
        return StringUtils.isBlank(key) ? "" : " (" + key + ")";
    }
}
