// Test of the contact book against the stand-in server: the settings page fills the book and turns
// it on and off; the sidebar of the running console follows.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.core.AppDriver;
import norvivex.dc.window.settings.SettingsTreeView;
import norvivex.dc.window.settings.SettingsView;
import norvivex.kotlin.utils.custom.cells.treecells.ChannelUserListView;
import norvivex.kotlin.utils.custom.controls.userpanel.UserPanelView;
import norvivex.model.User;
import norvivex.plugins.contact_book.ContactBookSettings;
import norvivex.plugins.contact_book.ContactBookSettingsPresenter;

class ContactBookJobsTest {
    /**
     * JUnit creates this directory once for the class, and the console uses it as its home through
     * -hd. Each run therefore starts from a new, empty directory.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        int port = StubServer.start(0);
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        // Later lookups all go through the application's stage, so nothing else can run before it
        // exists.
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // trustInDialog returns true only after it has fired an OK button, so this keeps polling
        // until the trust dialog has shown and been confirmed.
        waitUntil(() -> onFx(ContactBookJobsTest::trustInDialog), 60);
        // Seeing sip-gateway in the sidebar shows that the user list has loaded, so the test
        // starts from a full, unfiltered sidebar.
        waitUntil(() -> Globals.SERVICE.isConnected() && sidebarUsers().contains("sip-gateway"), 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    void theBookChosenInTheSettingsFiltersTheSidebarUntilItIsTurnedOff() throws Exception {
        // The three boxes are set during one visit to the page and saved together when onPage
        // fires the dialog's first bottom button.
        onPage(page -> {
            box(page, "Show only the users and channels of the contact book").setSelected(true);
            box(page, "sip-gateway").setSelected(true);
            box(page, "Dispatch").setSelected(true);
        });
        // settle only waits and never fails: if the sidebar does not match within about 20
        // seconds, the assertEquals below reports the difference.
        settle(() -> sidebarUsers().equals(Set.of("dispatcher1", "sip-gateway")));
        assertEquals(Set.of("dispatcher1", "sip-gateway"), sidebarUsers());
        // Channels are filtered as well: Dispatch was ticked and Operations was not.
        List<String> channels = sidebarChannels();
        assertTrue(channels.contains("Dispatch") && !channels.contains("Operations"), channels::toString);
        // Stored in the profile's settings, so a restart finds the book on with the same contents.
        ContactBookSettings stored = ContactBookSettings.getInstance();
        // The settings singleton is read directly rather than through the UI, to check what the
        // save stored.
        assertTrue(stored.isContactBookEnabled());
        assertEquals(Set.of(10), stored.getUserBook(1));
        assertTrue(stored.getChannelBook(1).contains(1));

        // Turned off: all users again; the book keeps its contents.
        onPage(page -> box(page, "Show only the users and channels of the contact book").setSelected(false));
        // This uses containsAll rather than equals, because other users may be listed too once the
        // filter is off.
        waitUntil(() -> sidebarUsers().containsAll(Set.of("tetra-bridge", "sip-gateway", "lxr-gate")), 20);
        assertTrue(sidebarChannels().contains("Operations"));
        assertFalse(stored.isContactBookEnabled());
        // The book keeps its contents while it is off, which is why turning it on again filters
        // without ticking anything.
        assertEquals(Set.of(10), stored.getUserBook(1));

        // On again: the same book filters at once.
        onPage(page -> box(page, "Show only the users and channels of the contact book").setSelected(true));
        waitUntil(() -> sidebarUsers().equals(Set.of("dispatcher1", "sip-gateway")), 20);
    }

    /** Opens Settings from the user menu, changes the contact book page and saves. */
    private static void onPage(java.util.function.Consumer<Node> change) throws Exception {
        // The settings button of the user panel opens the dialog. The cast relies on the node with
        // style class user-panel-view being a UserPanelView.
        onFx(() -> {
            click(((UserPanelView) Globals.APP.getStage().getScene().lookup(".user-panel-view")).getSettBt());
            return null;
        });
        // The dialog opens later, so every window is searched until #settingView appears; the
        // limit is 30.
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") != null), 30);
        onFx(() -> {
            SettingsView view = (SettingsView) lookupInWindows("#settingView");
            SettingsTreeView tree = (SettingsTreeView) view.getLeft();
            // The contact book page is found by the type of its presenter, not by its position in
            // the tree.
            var item = tree.getRoot().getChildren().stream()
                    .filter(i -> i.getValue().getSettingsPresenter() instanceof ContactBookSettingsPresenter)
                    .findFirst().orElseThrow();
            tree.getSelectionModel().select(item);
            // CSS and layout are applied so that nodes created by skins exist before change
            // searches the page.
            view.applyCss();
            view.layout();
            // change receives only the page's view node, so its lookups stay within that page.
            change.accept(item.getValue().getSettingsPresenter().getView());
            ((Button) ((HBox) view.getBottom()).getChildren().get(0)).fire();
            return null;
        });
        // The closing of the dialog shows the save was handled; the next call to onPage opens a
        // fresh dialog.
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") == null), 30);
    }

    /**
     * Polls the condition on the calling thread up to 200 times at 100 ms, about 20 seconds. It
     * returns silently whether or not the condition ever became true.
     */
    private static void settle(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Matches the check box text exactly. If the page has no such box, orElseThrow fails the test
     * with NoSuchElementException.
     */
    private static CheckBox box(Node page, String text) {
        return page.lookupAll(".check-box").stream().map(n -> (CheckBox) n).filter(c -> text.equals(c.getText()))
                .findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> sidebarUsers() throws Exception {
        // Runs on the FX thread. A missing sidebar list gives an empty set instead of an
        // exception, so waits keep polling.
        return onFx(() -> {
            Node list = Globals.APP.getStage().getScene().lookup(".side-bar-users");
            // Set.copyOf takes a snapshot that does not change when the ListView's items change
            // afterwards.
            return list == null ? Set.of() : Set.copyOf(((ListView<User>) list).getItems().stream().map(User::getName).toList());
        });
    }

    @SuppressWarnings("unchecked")
    private static List<String> sidebarChannels() throws Exception {
        // Only channel rows are kept; other item kinds in the channel tree list are skipped.
        return onFx(() -> ((ListView<ChannelUserListView.Item>) Globals.APP.getStage().getScene().lookup(".channel-tree"))
                .getItems().stream().filter(i -> i instanceof ChannelUserListView.ChannelItem)
                .map(i -> ((ChannelUserListView.ChannelItem) i).getChannel().getName()).toList());
    }

    /**
     * Returns false when no showing dialog has an OK_DONE button, so waitUntil keeps trying.
     */
    private static boolean trustInDialog() {
        // Iterates over a copy, because firing the button can close its window and change
        // Window.getWindows() during the loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                Node button = pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(pane::lookupButton).findFirst().orElse(null);
                if (button != null) {
                    ((Button) button).fire();
                    return true;
                }
            }
        }
        return false;
    }
}
