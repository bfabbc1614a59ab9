/*
 * Checks that settings written through one H2SettingsProvider persist in the active user's folder
 * and are read by a new provider after the first is closed. ConnectionSettings and WindowSettings
 * are bound to a provider with setProvider before use. The active user set on
 * WorkingDirectoryManager decides where the data lives, so it is cleared after each test.
 */
package norvivex.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.core.NorvivexDC;
import norvivex.service.ConnectionSettings;
import norvivex.service.WindowSettings;

class H2SettingsProviderTest {

    private static final String USER = "settings0test001";

    @BeforeAll
    static void useTemporaryWorkingDirectory() throws IOException {
        // The first WorkingDirectoryManager use in the JVM fixes the working directory, and test
        // classes share the JVM, so only the first one to run chooses it.
        if (NorvivexDC.APPLICATION_CONTEXT.getHomeDir() == null) {
            NorvivexDC.APPLICATION_CONTEXT.setParameters(
                    new String[]{"-hd", Files.createTempDirectory("norvivex-home").toString()});
        }
    }

    /**
     * Runs after every test, failed ones too, so no later test inherits the active user.
     */
    @AfterEach
    void leaveTheUser() {
        WorkingDirectoryManager.getInstance().clearActiveUser();
    }

    @Test
    void settingsWrittenThroughOneProviderAreReadBackThroughTheNext() {
        // The user is set before the provider is created, so the provider works in that user's
        // folder.
        WorkingDirectoryManager.getInstance().setActiveUser(USER);

        H2SettingsProvider first = new H2SettingsProvider();
        ConnectionSettings connection = new ConnectionSettings();
        connection.setProvider(first);
        assertTrue(connection.putApplicationSetting(2, "dispatcher-7"));
        assertTrue(connection.putApplicationSetting(4, "true"));
        WindowSettings windows = new WindowSettings();
        windows.setProvider(first);
        // WindowSettings take a second key, the window name, besides the index.
        windows.putApplicationSetting(0, "MainStage", "true;0.0;0.0;800.0;600.0;10.0;20.0;700.0;500.0;false");
        // Closing the first provider before opening the second shows that the values reached
        // storage and were not just held in memory.
        first.close();

        H2SettingsProvider second = new H2SettingsProvider();
        ConnectionSettings reread = new ConnectionSettings();
        reread.setProvider(second);
        assertEquals("dispatcher-7", reread.getApplicationSetting(2, ""));
        assertEquals("true", reread.getApplicationSetting(4, ""));
        // Never written: the registered default.
        assertEquals("false", reread.getApplicationSetting(6, ""));
        WindowSettings rereadWindows = new WindowSettings();
        rereadWindows.setProvider(second);
        // The whole semicolon-separated window state comes back as one unchanged string.
        assertEquals("true;0.0;0.0;800.0;600.0;10.0;20.0;700.0;500.0;false", rereadWindows.getApplicationSetting(0, "MainStage"));
        // Stored under class name plus setting name, the key the profile migration reads.
        assertEquals("dispatcher-7", second.getApplicationSetting("norvivex.service.ConnectionSettingsusername"));
        second.close();

        // The settings belong to the user's folder: without an active user they are not there.
        WorkingDirectoryManager.getInstance().clearActiveUser();
        H2SettingsProvider withoutUser = new H2SettingsProvider();
        assertNull(withoutUser.getApplicationSetting("norvivex.service.ConnectionSettingsusername"));
        withoutUser.close();
    }
}
