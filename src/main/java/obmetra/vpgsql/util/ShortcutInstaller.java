/*
 * On Linux only, writes a desktop launcher entry for the application into the user's
 * .local/share/applications folder. It does nothing when that folder is missing, when the entry
 * already exists, or when the vpgsql launcher is found neither in the working directory nor in its
 * bin subdirectory.
 */
package obmetra.vpgsql.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class ShortcutInstaller {

    public static void install() {
        if (!OSValidator.isLinux()) return; // work for linux only

        Path userHome = Paths.get(System.getProperty("user.home"));

        Path shortcutHome = userHome.resolve(".local").resolve("share").resolve("applications");
        if (Files.notExists(shortcutHome)) return; // dir with shortcuts not exists

        Path shortcutFile = shortcutHome.resolve("vpgsql.desktop");
        // An existing entry is never overwritten, so the shortcut is written at most once per
        // user.
        if (Files.exists(shortcutFile)) return; // shortcut file exists

        String userDir = System.getProperty("user.dir");
        Path appPath = Paths.get(userDir);
        // Whichever directory holds the launcher also supplies the icon path written below.
        if (Files.notExists(appPath.resolve("vpgsql"))){
            appPath = appPath.resolve("bin"); // try the bin subdirectory
            if (Files.notExists(appPath.resolve("vpgsql"))) return; // not in app path
        }

        List<String> lines = Arrays.asList(
                "[Desktop Entry]",
                "Version=1.0",
                "Type=Application",
                "Name=vPgSql",
                "Icon=" + appPath.toString() + "/vpgsql.png",
                "Exec=\"" + appPath.toString() + "/vpgsql\" %f",
                "Categories=Development;",
                "Terminal=false",
                "StartupWMClass=vpgsql"
        );

        try {
            Files.write(shortcutFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Write failures are only printed; startup continues without a shortcut.
            e.printStackTrace();
        }
    }
}
