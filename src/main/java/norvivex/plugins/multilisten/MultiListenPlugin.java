/*
 * Registers multi-listen as a plugin with no view, icon, name, settings or action views, whose
 * only contribution is its protocol handler. enable and disable just set the inherited enabled
 * flag and change nothing in the handler.
 */
package norvivex.plugins.multilisten;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Multi-listen: follows the channels the server says the current user listens to (and their
 * listening volume) through its protocol handler. No view of its own.
 */
public class MultiListenPlugin extends Plugin {

    /**
     * The handler is built once, when the plugin is constructed, with the MultiListenSettings read
     * from the global settings at that moment.
     */
    private final MultiListenProtocolHandler protocolHandler =
            new MultiListenProtocolHandler(NorvivexDC.SETTINGS.getSettings(MultiListenSettings.class));

    public MultiListenPlugin() {
        mWeight = 1000;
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
        return protocolHandler;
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
        // Returns null rather than an empty list, as the other view getters here do.
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
