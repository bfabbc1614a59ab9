/*
 * Builds a settings page with one checkbox for the contact-book filter and two scrollable columns
 * of checkboxes: one for each visible user other than the current one, and one for each channel.
 * Each box starts ticked from the current user's stored book. onInitialize fills the columns and
 * the maps that tie each user or channel to its box. onSave compares every box with what the
 * manager currently holds and passes on only the differences. Enabling runs before the books are
 * updated and disabling runs after, and observers are refreshed only when the filter was switched.
 */
package norvivex.plugins.contact_book;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.settings.SettingsPresenter;

/**
 * The contact book page of the settings: whether the user and channel lists show only the book,
 * and which users and channels are in it. Saving stores the book of the current user.
 */
public class ContactBookSettingsPresenter implements SettingsPresenter {

    /**
     * Its ticked state is set from the manager in onInitialize, not here.
     */
    private final CheckBox enabled = new CheckBox(ContactBookPlugin.BUNDLE.getString("enabled"));
    private final VBox userBoxes = new VBox(4);
    private final VBox channelBoxes = new VBox(4);
    /**
     * Insertion-ordered so the boxes keep the user manager's order; the keys are what onSave diffs
     * against the manager's contact list.
     */
    private final Map<User, CheckBox> users = new LinkedHashMap<>();
    private final Map<Channel, CheckBox> channels = new LinkedHashMap<>();
    private final VBox view = new VBox(10);

    public ContactBookSettingsPresenter() {
        VBox userColumn = new VBox(6, new Label(ContactBookPlugin.BUNDLE.getString("users")), new ScrollPane(userBoxes));
        VBox channelColumn = new VBox(6, new Label(ContactBookPlugin.BUNDLE.getString("channels")), new ScrollPane(channelBoxes));
        view.setPadding(new Insets(10));
        view.getChildren().addAll(enabled, new HBox(20, userColumn, channelColumn));
    }

    @Override
    public String getTitle() {
        return ContactBookPlugin.BUNDLE.getString("title");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        ContactBookManager manager = ContactBookManager.getInstance();
        enabled.setSelected(manager.isEnabled());
        User me = Globals.SERVICE.getUserManager().getCurrentUser();
        // Without a current user the books are read for owner -1.
        int owner = me != null ? me.getId() : -1;
        Set<Integer> userBook = ContactBookSettings.getInstance().getUserBook(owner);
        Set<Integer> channelBook = ContactBookSettings.getInstance().getChannelBook(owner);
        for (User user : Globals.SERVICE.getUserManager().getUsers()) {
            // The current user and invisible users get no box, so they never appear in a diff
            // either.
            if (user.isVisible() && !user.equals(me)) {
                users.put(user, box(user.getName(), userBook.contains(user.getId()), userBoxes));
            }
        }
        for (Channel channel : Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).getChannels()) {
            channels.put(channel, box(channel.getName(), channelBook.contains(channel.getId()), channelBoxes));
        }
    }

    /**
     * Adds the box to the given column as a side effect; the returned box is stored in the map so
     * its state can be read back on save.
     */
    private static CheckBox box(String name, boolean selected, VBox boxes) {
        CheckBox box = new CheckBox(name);
        box.setSelected(selected);
        boxes.getChildren().add(box);
        return box;
    }

    @Override
    public void onOpened() {
    }

    @Override
    public String onValidate() {
        return null;
    }

    /** Turns the filter on (which loads the book), stores the book, or turns the filter off. */
    @Override
    public boolean onSave() {
        ContactBookManager manager = ContactBookManager.getInstance();
        // Example: the filter was off and the box is now ticked, so switched is true and enable
        // runs before the books are stored.
        boolean switched = enabled.isSelected() != manager.isEnabled();
        if (switched && enabled.isSelected()) {
            manager.enable();
        }
        // Only boxes whose state differs from membership in the manager's current list produce an
        // entry; a page with no changes sends an empty map.
        manager.updateUserBook(changes(users, manager.getUserContactList().stream().map(User::getId).collect(Collectors.toSet()), User::getId));
        manager.updateChannelBook(changes(channels, manager.getChannelContactList().stream().map(Channel::getId).collect(Collectors.toSet()), Channel::getId));
        if (switched && !enabled.isSelected()) {
            manager.disable();
        }
        // A save that changes only the books does not refresh observers here.
        if (switched) {
            manager.refreshAllObservers();
        }
        return true;
    }

    /**
     * Keyed by item, compared by the id the function gives. Example: user 7 ticked but not in the
     * book gives ADD, user 9 unticked but in the book gives REMOVE, and every other user is left
     * out.
     */
    private static <T> Map<T, ContactBookAction> changes(Map<T, CheckBox> boxes, Set<Integer> inBook, java.util.function.ToIntFunction<T> id) {
        Map<T, ContactBookAction> changes = new HashMap<>();
        boxes.forEach((item, box) -> {
            if (box.isSelected() != inBook.contains(id.applyAsInt(item))) {
                changes.put(item, box.isSelected() ? ContactBookAction.ADD : ContactBookAction.REMOVE);
            }
        });
        return changes;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
