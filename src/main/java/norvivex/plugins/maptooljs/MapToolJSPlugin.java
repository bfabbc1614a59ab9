package norvivex.plugins.maptooljs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.maptooljs.externalcontrollers.program.ExternalProgramController;
import norvivex.settings.SettingsPresenter;

/**
 * The map tool: an external map program driven by the console. No program launcher is attached in
 * this build, so the plugin stays disabled.
 */
public class MapToolJSPlugin extends Plugin {

    /**
     * Shared Gson for the map beans exchanged with the map program and the server.
     */
    public static final Gson GSON = new GsonBuilder().create();

    private ExternalProgramController externalProgramController;

    public MapToolJSPlugin() {
        mWeight = 1000;
    }

    /**
     * The controller of the external map program, or null when none is attached.
     */
    public ExternalProgramController getExternalProgramController() {
        return externalProgramController;
    }

    /**
     * The map tool works only through its external program, so without one attached it stays
     * disabled.
     */
    @Override
    public void enable() {
        enabled = externalProgramController != null;
    }

    @Override
    public void disable() {
        enabled = false;
        if (externalProgramController != null) {
            externalProgramController.stop();
        }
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
