/*
 * Drives the real application, launched once for the whole class through AppDriver with a
 * temporary working directory and a preset user, and checks its login screen. The tests share one
 * static stage and run in the fixed @Order sequence, so later tests depend on what earlier ones
 * leave behind, such as the running first instance that test 2 collides with. Widgets are reached
 * by CSS selectors through find and lookupInWindows and touched inside onFx calls. Results that
 * appear later are awaited with waitUntil polls whose limit is 30. The helpers at the end fill the
 * form, pick list rows, confirm dialogs and close windows.
 */
package norvivex.dc.core;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.ProfileListCell;
import norvivex.dc.window.settings.ConnectionSettingsPresenter;
import norvivex.dc.window.settings.SettingsView;
import norvivex.dc.window.settings.SettingsTreeView;
import norvivex.dc.window.settings.language.LanguageSettingsPresenter;
import norvivex.profiles.ProfileEntry;
import norvivex.profiles.ProfileManager;
import norvivex.service.ConnectionSettings;

/**
 * The application started through its main method, on its login screen: one launch for the class.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginScreenTest {

    @TempDir
    static Path home;
    /**
     * The login window found at launch; every lookup in find goes through its scene.
     */
    private static Stage stage;

    @BeforeAll
    static void launch() throws Exception {
        // -hd sets the working directory and -u prefills the username, which test 1 reads back
        // from #mUsername.
        AppDriver.start("-hd", home.toString(), "-u", "someone");
        stage = AppDriver.awaitLoginStage();
    }

    /** A node of the login screen (FX thread). */
    private static Node find(String selector) {
        // Scene.lookup returns the first match or null, and callers cast the result straight to
        // the expected control.
        return stage.getScene().lookup(selector);
    }

    @Test
    @Order(1)
    void startShowsTheLoginScreenWithTheGivenUser() throws Exception {
        assertEquals("someone", onFx(() -> ((TextField) find("#mUsername")).getText()));
    }

    @Test
    @Order(2)
    void secondStartOnTheSameWorkingDirectoryExitsWithStatusZero() throws Exception {
        // A headless second instance in its own JVM, on the same -hd but with another user, must
        // detect the running instance on the shared working directory.
        Process second = AppDriver.startJvm(List.of("-Djava.awt.headless=true"), Launcher.class,
                "-hd", home.toString(), "-u", "other");
        StringBuilder output = new StringBuilder();
        // The collected child output doubles as the failure message, so a failing run shows what
        // the second instance printed.
        assertEquals(0, AppDriver.exitCode(second, 60, output), output.toString());
        assertTrue(output.toString().contains("Another instance is already running"), output.toString());
        // The refused second start must leave the first instance's login window open.
        assertTrue(onFx(stage::isShowing));
    }

    @Test
    @Order(3)
    void profileIsSavedRenamedAndDeletedOnTheLoginScreen() throws Exception {
        // Scene lookups return a plain Node, so the cast to the generic list type is unchecked.
        @SuppressWarnings("unchecked")
        ListView<ProfileEntry> list = (ListView<ProfileEntry>) onFx(() -> find("#mProfileList"));
        WorkingDirectoryManager dirs = WorkingDirectoryManager.getInstance();

        // Create: the form's Save button, with a password.
        onFx(() -> {
            ((TextField) find("#mPassword")).setText("secret");
            // onFx takes a value-returning action, so steps with no result return null.
            return null;
        });
        // The password typed just above stays in the form while fillAndSave sets the other four
        // fields and fires Save.
        fillAndSave("127.0.0.1", "1", "ui-alice", "Alice");
        // A profile's key is the hash of user, server and port, so the expected key is known
        // before the profile appears; changing any of the three gives another hash, as the switch
        // to ui-bob below shows.
        String aliceHash = ProfileEntry.computeHash("ui-alice", "127.0.0.1", "1");
        // shown looks for a rendered cell, not just a list item, so this waits until the row is
        // actually on screen.
        waitUntil(() -> onFx(() -> shown(list, aliceHash) != null), 30);
        // profile reads ProfileManager, so this checks the stored entry rather than the text in
        // the row.
        assertEquals("Alice", profile(aliceHash).getDisplayName());

        // A port typed in the create form and left with Back, then the list's edit icon: the form is
        // filled with the profile, and a new name keeps its password.
        modeButton(1);
        // The create form is ready only once Save is shown and the hover zone is enabled again;
        // typing earlier could hit the old view.
        waitUntil(() -> onFx(() -> AppDriver.isShown(find("#saveButton")) && !find("#hoverZone").isDisabled()), 30);
        onFx(() -> {
            ((TextField) find("#mPort")).setText("2");
            ((Button) find("#backButton")).fire();
            return null;
        });
        // The mode button is clicked only after the login button is back and the list is enabled
        // again.
        waitUntil(() -> onFx(() -> AppDriver.isShown(find("#loginButton")) && !list.isDisabled()), 30);
        modeButton(0);
        waitUntil(() -> onFx(() -> shown(list, aliceHash) != null), 30);
        openEditForm(list, aliceHash);
        onFx(() -> {
            ((TextField) find("#mAlias")).setText("Alice A");
            ((Button) find("#saveButton")).fire();
            return null;
        });
        // Both conditions are needed: the row must be back and the stored name updated. The hash
        // stays the same because user, server and port did not change.
        waitUntil(() -> onFx(() -> shown(list, aliceHash) != null && profile(aliceHash).getDisplayName().equals("Alice A")), 30);
        assertFalse(NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class).getApplicationSetting(3).isBlank());

        // A new login renames the profile and its folder.
        openEditForm(list, aliceHash);
        // The edit form must show the stored profile, alias included, before it is overwritten.
        assertEquals("ui-alice", onFx(() -> ((TextField) find("#mUsername")).getText()));
        assertEquals("Alice A", onFx(() -> ((TextField) find("#mAlias")).getText()));
        // A new user changes the hash, so this save replaces the Alice profile with a Bob one
        // instead of editing it in place.
        fillAndSave("127.0.0.1", "1", "ui-bob", "Bob");
        String bobHash = ProfileEntry.computeHash("ui-bob", "127.0.0.1", "1");
        waitUntil(() -> onFx(() -> shown(list, bobHash) != null), 30);
        assertEquals("Bob", profile(bobHash).getDisplayName());
        // The user folder follows the hash: the new one exists, and the old folder and manager
        // entry are gone.
        assertTrue(new File(dirs.getUserPath(bobHash)).exists());
        assertFalse(new File(dirs.getUserPath(aliceHash)).exists());
        assertTrue(ProfileManager.getInstance().getProfiles().stream().noneMatch(p -> p.getHash().equals(aliceHash)));

        // Delete: the row's delete icon, confirmed with Yes (the dialog waits on the FX thread).
        Platform.runLater(() -> click(actionIcon(list, bobHash, 1)));
        // pressYesInOpenDialog returns false until a dialog is showing, so waitUntil keeps polling
        // until it can press Yes.
        waitUntil(() -> onFx(LoginScreenTest::pressYesInOpenDialog), 30);
        waitUntil(() -> onFx(() -> list.getItems().stream().noneMatch(p -> p.getHash().equals(bobHash))), 30);
        assertTrue(ProfileManager.getInstance().getProfiles().stream().noneMatch(p -> p.getHash().equals(bobHash)));
        assertFalse(new File(dirs.getUserPath(bobHash)).exists());
        // With no profile left the form returns to create mode once its database is detached.
        waitUntil(() -> onFx(() -> AppDriver.isShown(find("#saveButton")) && !find("#hoverZone").isDisabled()), 30);
    }

    @Test
    @Order(4)
    void settingsButtonOpensTheSettingsWithConnectionAndLanguagePages() throws Exception {
        onFx(() -> {
            ((Button) find(".settings-button")).fire();
            return null;
        });
        // Settings open in a window of their own, so the view is searched in all windows rather
        // than in the login scene.
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") != null), 30);
        List<Class<?>> pages = onFx(() -> {
            SettingsTreeView tree = (SettingsTreeView) ((SettingsView) lookupInWindows("#settingView")).getLeft();
            List<Class<?>> presenters = new ArrayList<>();
            // Only direct children of the tree root are collected, each identified by the class of
            // its page presenter.
            tree.getRoot().getChildren().forEach(item -> presenters.add(item.getValue().getSettingsPresenter().getClass()));
            return presenters;
        });
        assertTrue(pages.contains(ConnectionSettingsPresenter.class), pages.toString());
        assertTrue(pages.contains(LanguageSettingsPresenter.class), pages.toString());
        // The window is closed and awaited so that test 5 starts from the bare login screen.
        closeWindowOf("#settingView");
    }

    @Test
    @Order(5)
    void checkServersButtonOpensTheServerChecker() throws Exception {
        onFx(() -> {
            ((Button) find(".check-servers-button")).fire();
            return null;
        });
        // The server checker also opens in its own window, found by its style class.
        waitUntil(() -> onFx(() -> lookupInWindows(".server-checker-view") != null), 30);
        closeWindowOf(".server-checker-view");
    }

    /**
     * Sets the four fields and fires Save in one FX step without waiting, so callers poll for the
     * saved row afterwards.
     */
    private static void fillAndSave(String server, String port, String user, String alias) throws Exception {
        onFx(() -> {
            ((TextField) find("#mServer")).setText(server);
            ((TextField) find("#mPort")).setText(port);
            ((TextField) find("#mUsername")).setText(user);
            ((TextField) find("#mAlias")).setText(alias);
            ((Button) find("#saveButton")).fire();
            return null;
        });
    }

    /** The login screen's mode button: the saved list (0) or a new profile (1). */
    private static void modeButton(int index) throws Exception {
        onFx(() -> {
            // The buttons are taken by position among the #modeButtons children; an index past the
            // end throws inside onFx.
            click(((HBox) find("#modeButtons")).getChildren().get(index));
            return null;
        });
    }

    /**
     * Clicks the row's first action icon, then waits until Save is shown so the form is ready for
     * typing. The row must already be visible, or actionIcon fails.
     */
    private static void openEditForm(ListView<ProfileEntry> list, String hash) throws Exception {
        onFx(() -> {
            click(actionIcon(list, hash, 0));
            return null;
        });
        waitUntil(() -> onFx(() -> AppDriver.isShown(find("#saveButton"))), 30);
    }

    /**
     * orElseThrow makes a missing profile fail the test at once instead of yielding null.
     */
    private static ProfileEntry profile(String hash) {
        return ProfileManager.getInstance().getProfiles().stream()
                .filter(p -> p.getHash().equals(hash)).findFirst().orElseThrow();
    }

    /** The visible list row showing the profile, or null (FX thread). */
    private static ProfileListCell shown(ListView<ProfileEntry> list, String hash) {
        // A hidden list counts as not showing the profile, and the null keeps waiting callers
        // polling.
        if (!AppDriver.isShown(list)) {
            return null;
        }
        // ListView reuses cells, so a cell counts only while it holds the wanted item and has a
        // graphic; empty or recycled cells are skipped.
        for (Node node : list.lookupAll(".profile-list-cell")) {
            ProfileListCell cell = (ProfileListCell) node;
            if (cell.getItem() != null && cell.getItem().getHash().equals(hash) && cell.getGraphic() != null) {
                return cell;
            }
        }
        return null;
    }

    /** The row's edit (0) or delete (1) icon (FX thread). */
    private static Node actionIcon(ListView<ProfileEntry> list, String hash, int index) {
        // The icons are indexed in the order lookupAll returns them. A null from shown makes this
        // throw.
        return new ArrayList<>(shown(list, hash).lookupAll(".profile-action-icon")).get(index);
    }

    private static boolean pressYesInOpenDialog() {
        // The window list is copied because firing Yes closes the dialog and so changes
        // Window.getWindows during the loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // The first showing window whose root is a DialogPane is taken as the confirmation;
            // one without a Yes button makes orElseThrow fail.
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream()
                        .filter(type -> type.getButtonData() == ButtonBar.ButtonData.YES)
                        .map(type -> (Button) pane.lookupButton(type))
                        .findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }

    /** Closes the window holding the node the way its close button does, and waits until it is gone. */
    private static void closeWindowOf(String selector) throws Exception {
        onFx(() -> {
            Window window = lookupInWindows(selector).getScene().getWindow();
            // A WINDOW_CLOSE_REQUEST goes through the window's close handlers just as the
            // title-bar button does, which hide would bypass.
            window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        // Done only once no window holds the selector any more.
        waitUntil(() -> onFx(() -> lookupInWindows(selector) == null), 30);
    }
}
