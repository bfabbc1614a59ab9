/*
 * A JavaFX event that carries a team and the users shown with it from a side bar pane to the
 * view's handler.
 */
package norvivex.plugins.ofsV3;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventType;

import norvivex.model.User;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroup;

/**
 * A request of a side bar pane to the view, e.g. to assign a team (with its shown members) to the
 * edited issue.
 */
public class OFSPluginEvent extends Event {
    public static final EventType<OFSPluginEvent> ANY = new EventType<>(Event.ANY, "OFS");
    /**
     * ASSIGN_GROUP_TO_ISSUE is a subtype of ANY, so a handler added for ANY receives it too.
     * OfsPluginEventHandler acts only on this subtype.
     */
    public static final EventType<OFSPluginEvent> ASSIGN_GROUP_TO_ISSUE = new EventType<>(ANY, "ASSIGN_GROUP_TO_ISSUE");

    private final RedmineGroup group;
    /**
     * The same observable list the sender passed, kept by reference and not copied.
     */
    private final ObservableList<User> users;

    public OFSPluginEvent(EventType<OFSPluginEvent> eventType, RedmineGroup group, ObservableList<User> users) {
        super(eventType);
        this.group = group;
        this.users = users;
    }

    public RedmineGroup getGroup() {
        return group;
    }

    public ObservableList<User> getUsers() {
        return users;
    }
}
