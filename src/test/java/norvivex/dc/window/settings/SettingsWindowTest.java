/*
 * Exercises the language page alone and the Settings window as a whole, on a JavaFX toolkit
 * started once for the class with settings stored in a temporary working directory. Each test
 * first stores English as the language, so the language page starts with no pending change. UI
 * work runs through the local onFx. Assertions inside those tasks reach the test thread through
 * the returned future. The save test listens on the global event bus and restores debug mode
 * afterwards.
 */
package norvivex.dc.window.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.settings.language.LanguageSettingsPresenter;
import norvivex.service.DebugSettings;
import norvivex.service.LanguageSettings;

/**
 * The Settings window and its pages, on the JavaFX toolkit with the settings stored in a temporary
 * working directory.
 */
class SettingsWindowTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startToolkit() throws Exception {
        // -hd is set before any settings are read, so they land in the temporary directory.
        NorvivexDC.APPLICATION_CONTEXT.setParameters(new String[]{"-hd", home.toString()});
        CountDownLatch started = new CountDownLatch(1);
        // Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
        // for example from an earlier test class; that case counts as started.
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyRunning) {
            started.countDown();
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Closing the Settings window (the only window here) must not end the toolkit for later tests.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs action on the FX thread and waits at most 20 seconds. A failure in the action completes
     * the future exceptionally, so get rethrows it wrapped in an ExecutionException; a stuck
     * action ends in a TimeoutException.
     */
    private static <T> T onFx(java.util.concurrent.Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    void languagePageSavesTheChosenLanguageAndAsksForARestart() throws Exception {
        LanguageSettings languageSettings = NorvivexDC.SETTINGS.getSettings(LanguageSettings.class);
        languageSettings.putApplicationSetting(LanguageSettings.LANGUAGE_ID, Globals.getLocalisedString("language_en"));
        String german = Globals.getLocalisedString("language_de");

        LanguageSettingsPresenter page = new LanguageSettingsPresenter(languageSettings);
        onFx(() -> {
            Node view = page.getView();
            page.onInitialize();
            // The stored language is shown: no restart needed.
            assertFalse(page.isNeedRestartApplication());

            MenuButton menu = (MenuButton) view.lookup("#menuButton");
            // The German item is found by its localized text, the same string that ends up stored
            // as the language.
            MenuItem item = menu.getItems().stream().filter(i -> german.equals(i.getText())).findFirst().orElseThrow();
            item.fire();

            assertTrue(page.isNeedRestartApplication());
            assertTrue(page.onSave());
            return null;
        });

        // The stored value is the localized name, and createLocale maps it back to Locale.GERMAN.
        assertEquals(german, languageSettings.getSelectedLanguage());
        assertEquals(Locale.GERMAN, languageSettings.createLocale(languageSettings.getSelectedLanguage()));
    }

    @Test
    void savingWritesThePageSettingsAndPostsSettingsUpdatedEvent() throws Exception {
        // A stored language keeps the language page from asking for a restart.
        NorvivexDC.SETTINGS.getSettings(LanguageSettings.class)
                .putApplicationSetting(LanguageSettings.LANGUAGE_ID, Globals.getLocalisedString("language_en"));
        DebugSettings debugSettings = NorvivexDC.SETTINGS.getSettings(DebugSettings.class);
        int debugKey = DebugSettings.SettingsKeys.OPTIONAL_DEBUG_MODE.getKey();
        // Debug mode starts off, so the checkbox can be shown switching from unchecked to checked.
        debugSettings.putApplicationSetting(debugKey, "false");

        CountDownLatch updated = new CountDownLatch(1);
        // Guava's EventBus calls the @Subscribe method on registered objects. The latch lets the
        // test thread wait for the post, which may come after onFx has returned.
        Object listener = new Object() {
            @Subscribe
            public void onSettingsUpdated(SettingsUpdatedEvent event) {
                updated.countDown();
            }
        };
        Globals.EVENT_BUS.register(listener);
        try {
            onFx(() -> {
                // show opens the window and returns its view; the page tree is its left node and
                // the button row its bottom HBox.
                SettingsView view = SettingsWindowController.show();
                SettingsTreeView tree = (SettingsTreeView) view.getLeft();
                TreeItem<SettingsTreeCell> debugPage = tree.getRoot().getChildren().stream()
                        .filter(i -> i.getValue().getSettingsPresenter() instanceof DebugSettingsPresenter)
                        .findFirst().orElseThrow();
                // The debug page is selected before its view is read.
                tree.getSelectionModel().select(debugPage);
                // The first .check-box on the debug page is taken as the debug-mode toggle.
                CheckBox debugMode = (CheckBox) debugPage.getValue().getSettingsView().lookup(".check-box");
                assertNotNull(debugMode);
                assertFalse(debugMode.isSelected());
                debugMode.setSelected(true);

                // Save is taken as the first child of the bottom button row.
                Button save = (Button) ((HBox) view.getBottom()).getChildren().get(0);
                save.fire();
                return null;
            });

            assertTrue(updated.await(20, TimeUnit.SECONDS), "SettingsUpdatedEvent was not posted");
            assertEquals("true", debugSettings.getApplicationSetting(debugKey));
            // Saving must also switch the global debug flag, not only the stored value.
            assertTrue(Globals.isDebugMode());
        } finally {
            // The cleanup runs even after a failure: it removes the listener, stores debug mode
            // off and refreshes Globals, so later tests see it off.
            Globals.EVENT_BUS.unregister(listener);
            debugSettings.putApplicationSetting(debugKey, "false");
            Globals.refreshDebugMode();
        }
    }
}
