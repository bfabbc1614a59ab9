/*
 * Listens to the connection service for "indoor_position" events, parses each one from JSON and
 * keeps the newest position per user id. Positions are stored only between enable and disable;
 * disable also forgets them all. getUserPosition is the only way to read them, and it returns null
 * for any user with no position yet.
 */
package norvivex.plugins.indoor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.indoor.position.IndoorPosition;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.SettingsPresenter;

/**
 * Keeps the latest indoor position of every user, as pushed by the server in "indoor_position"
 * events. It has no view of its own.
 */
public class IndoorLocalizationPlugin extends Plugin implements ConnectionServiceListener {

    private static final Logger logger = LoggerFactory.getLogger(IndoorLocalizationPlugin.class.getName());
    /**
     * A default Gson, so no custom type adapters apply when parsing positions.
     */
    private static final Gson gson = new GsonBuilder().create();
    static final String EVENT_INDOOR_POSITION = "indoor_position";

    /**
     * Keyed by Long to match IndoorPosition's long user id; concurrent so readers can query while
     * events are stored.
     */
    private final Map<Long, IndoorPosition> userPositions = new ConcurrentHashMap<>();

    public IndoorLocalizationPlugin() {
        mWeight = 1000;
    }

    /**
     * The last known position of the user, or null.
     */
    public IndoorPosition getUserPosition(int userId) {
        // The int is widened to long because a boxed Integer key would never equal the stored Long
        // keys.
        return userPositions.get((long) userId);
    }

    @Override
    public void onDataReceived(String type, String data) {
        if (!EVENT_INDOOR_POSITION.equals(type)) {
            return;
        }
        try {
            IndoorPosition position = gson.fromJson(data, IndoorPosition.class);
            // A missing userId parses as 0 and is dropped, as is a null result from empty JSON; a
            // later event for the same user replaces the earlier one.
            if (position != null && position.getUserId() > 0) {
                userPositions.put(position.getUserId(), position);
            }
        } catch (Exception e) {
            // Malformed JSON is logged and skipped, so one bad event does not stop later ones.
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    @Override
    public void enable() {
        ConnectionPlugin.getConnectionService().addListener(this);
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        ConnectionPlugin.getConnectionService().removeListener(this);
        // Cleared so positions from before disabling are not returned after a later enable.
        userPositions.clear();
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
