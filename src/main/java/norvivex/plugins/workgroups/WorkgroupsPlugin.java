/*
 * Builds the workgroups on demand from the configs of all known users. Nothing is cached, so each
 * call reflects the users the UserManager holds at that moment. This plugin has no view, handler
 * or settings page, and enable and disable only switch the flag.
 */
package norvivex.plugins.workgroups;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * The workgroups of the users: each user's config "workgroup" names its workgroups (comma
 * separated).
 */
public class WorkgroupsPlugin extends Plugin {

    public static final String CONFIG_WORKGROUP = "workgroup";

    /** The workgroups of the users now known, by name. */
    public Collection<Workgroup> getWorkgroups() {
        // A TreeMap keeps the result sorted by workgroup name, with upper and lower case treated
        // as different.
        Map<String, Workgroup> workgroups = new TreeMap<>();
        for (User user : Globals.SERVICE.getUserManager().getUsers()) {
            String names = user.getConfigOrDefault(CONFIG_WORKGROUP, "");
            for (String name : names.split(",")) {
                // Blank pieces are skipped and names are trimmed. So "a, b,,a" gives workgroups a
                // and b, with the user listed twice under a.
                if (!name.isBlank()) {
                    workgroups.computeIfAbsent(name.trim(), Workgroup::new).getUserIds().add(user.getId());
                }
            }
        }
        return workgroups.values();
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
        return "Workgroups";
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
