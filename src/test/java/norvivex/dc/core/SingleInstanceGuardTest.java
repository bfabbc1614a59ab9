package norvivex.dc.core;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceGuardTest {

    @Test
    void secondAcquireOnTheSameWorkingDirectoryFailsWhileTheFirstHoldsTheLock(@TempDir Path workDir, @TempDir Path otherDir) {
        SingleInstanceGuard first = SingleInstanceGuard.tryAcquire(workDir.toString());
        assertNotNull(first);

        assertNull(SingleInstanceGuard.tryAcquire(workDir.toString()));
        // Another working directory has its own lock.
        assertNotNull(SingleInstanceGuard.tryAcquire(otherDir.toString()));
    }
}
