/*
 * Checks how VersionInfo.setVersionFromFiles fills its static getters from the
 * mastercontrol.version, .build and .commit files in a folder. The asserts show that the external
 * version is major.minor, that the internal version gains the build number, and that build and
 * commit read as empty when their files are absent.
 */
package com.cyririx.Version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionInfoTest {

    @TempDir
    Path root;

    private static List<String> versions() {
        return List.of(VersionInfo.getInternalVersion(), VersionInfo.getExternalVersion(), VersionInfo.getMajorVersion(),
                VersionInfo.getMinorVersion(), VersionInfo.getPatchVersion(), VersionInfo.getBuildVersion(), VersionInfo.getCommitHash());
    }

    @Test
    void readsVersionBuildAndCommitFiles() throws Exception {
        Files.writeString(root.resolve("mastercontrol.version"), "1.13.0\n");
        VersionInfo.setVersionFromFiles(root.toString());
        assertEquals(List.of("1.13.0", "1.13", "1", "13", "0", "", ""), versions());

        // Spaces around the build number are trimmed, so " 7 " reads as 7.
        Files.writeString(root.resolve("mastercontrol.build"), " 7 ");
        Files.writeString(root.resolve("mastercontrol.commit"), "abc123\n");
        VersionInfo.setVersionFromFiles(root.toString());
        assertEquals(List.of("1.13.0.7", "1.13", "1", "13", "0", "7", "abc123"), versions());
    }

    @Test
    void rejectsInvalidOrMissingVersions() throws Exception {
        // A folder without a version file raises IOException, while a non-numeric build raises
        // IllegalStateException.
        assertThrows(IOException.class, () -> VersionInfo.setVersionFromFiles(root.resolve("missing").toString()));
        Files.writeString(root.resolve("mastercontrol.version"), "1.13.0");
        Files.writeString(root.resolve("mastercontrol.build"), "beta");
        assertThrows(IllegalStateException.class, () -> VersionInfo.setVersionFromFiles(root.toString()));
    }
}
