/*
 * Starts QuitDriver in a child JVM on a fresh temporary directory and waits up to 120 for it to
 * end. The printed marker proves the close dialog appeared, and status 0 proves the confirmed quit
 * ended the JVM rather than QuitDriver's fallback exit.
 */
package norvivex.dc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Quitting from the login window: stop() halts the JVM, so the application runs in a child JVM
 * driven by {@link QuitDriver}.
 */
class QuitTest {

    @Test
    void closeRequestAsksForConfirmationAndConfirmingEndsTheProgramWithStatusZero(@TempDir Path home) throws Exception {
        Process app = AppDriver.startJvm(List.of(), QuitDriver.class, home.toString());
        StringBuilder output = new StringBuilder();
        int exitCode = AppDriver.exitCode(app, 120, output);
        assertTrue(output.toString().contains("close dialog shown"), output.toString());
        assertEquals(0, exitCode, output.toString());
    }
}
