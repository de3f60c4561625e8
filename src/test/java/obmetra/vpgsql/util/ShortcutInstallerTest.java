/*
 * Checks that the shortcut installer writes a desktop entry under the temporary home, pointing at
 * the launcher and icon in the working directory's bin.
 */
package obmetra.vpgsql.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutInstallerTest {

    @Test
    void writesDesktopEntryForLauncherInBin(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        // Made beforehand; the entry is read back from this directory.
        Path applications = Files.createDirectories(home.resolve(".local/share/applications"));
        ShortcutInstaller.install(); // the tests run in the project's root, whose bin/ holds vpgsql
        String bin = Paths.get(System.getProperty("user.dir"), "bin").toString();
        String entry = Files.readString(applications.resolve("vpgsql.desktop"));
        // The Exec path is quoted and followed by %f, while the Icon path is not quoted.
        assertTrue(entry.contains("\nExec=\"" + bin + "/vpgsql\" %f\n") && entry.contains("\nIcon=" + bin + "/vpgsql.png\n"), entry);
    }
}
