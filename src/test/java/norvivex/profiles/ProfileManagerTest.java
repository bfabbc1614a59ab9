package norvivex.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.core.NorvivexDC;

class ProfileManagerTest {

    @BeforeAll
    static void useTemporaryWorkingDirectory() throws IOException {
        // The first WorkingDirectoryManager use in the JVM fixes the working directory, and test
        // classes share the JVM, so only the first one to run chooses it.
        if (NorvivexDC.APPLICATION_CONTEXT.getHomeDir() == null) {
            NorvivexDC.APPLICATION_CONTEXT.setParameters(
                    new String[]{"-hd", Files.createTempDirectory("norvivex-home").toString()});
        }
    }

    @Test
    void profileIsAddedRenamedWithItsFolderAndDeleted() throws Exception {
        ProfileManager profiles = ProfileManager.getInstance();
        WorkingDirectoryManager workDir = WorkingDirectoryManager.getInstance();

        // Add: the registry row, and the account folder with some data in it.
        profiles.addOrUpdate("pm-test-alice", "radio.example", "7000", null);
        String oldHash = ProfileEntry.computeHash("pm-test-alice", "radio.example", "7000");
        workDir.setActiveUser(oldHash);
        Files.writeString(new File(workDir.getActivePath(), "notes.txt").toPath(), "kept");
        workDir.clearActiveUser();
        profiles.updateAlias(oldHash, "Alice");
        assertEquals(List.of(oldHash), storedHashes());
        assertEquals("Alice", find(oldHash).getDisplayName());

        // Rename the login, as the login form does: move the folder, replace the row.
        String newHash = ProfileEntry.computeHash("pm-test-alice2", "radio.example", "7000");
        assertTrue(workDir.renameUserData(oldHash, newHash));
        profiles.remove(oldHash);
        profiles.addOrUpdate("pm-test-alice2", "radio.example", "7000", null);
        assertFalse(new File(workDir.getUserPath(oldHash)).exists());
        assertEquals("kept", Files.readString(new File(workDir.getUserPath(newHash), "notes.txt").toPath()));
        assertEquals(List.of(newHash), storedHashes());
        assertEquals("pm-test-alice2", find(newHash).getUsername());

        // Delete: the row and the folder.
        profiles.remove(newHash);
        workDir.deleteUserData(newHash);
        assertFalse(new File(workDir.getUserPath(newHash)).exists());
        assertEquals(List.of(), storedHashes());
        assertTrue(profiles.getProfiles().stream().noneMatch(p -> p.getUsername().startsWith("pm-test-")));
    }

    private static ProfileEntry find(String hash) {
        return ProfileManager.getInstance().getProfiles().stream()
                .filter(p -> p.getHash().equals(hash)).findFirst().orElseThrow();
    }

    /** The test's rows as the profiles database holds them, read over a connection of its own. */
    private static List<String> storedHashes() throws IOException, SQLException {
        String dir = WorkingDirectoryManager.getInstance().getPath() + File.separatorChar + "profiles";
        // Outside Windows the access file holds "user filePassword userPassword" as plain text.
        String[] access = Files.readString(new File(dir, "access").toPath(), StandardCharsets.UTF_8).split(" ");
        String url = "jdbc:h2:" + dir + File.separatorChar + "profiles;CIPHER=AES;DB_CLOSE_ON_EXIT=FALSE";
        try (Connection connection = DriverManager.getConnection(url, access[0], access[1] + " " + access[2]);
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT hash FROM profiles WHERE CAST(username AS VARCHAR) LIKE ? ORDER BY hash")) {
            ps.setString(1, "pm-test-%");
            try (ResultSet rs = ps.executeQuery()) {
                List<String> hashes = new java.util.ArrayList<>();
                while (rs.next()) {
                    hashes.add(rs.getString(1));
                }
                return hashes;
            }
        }
    }
}
