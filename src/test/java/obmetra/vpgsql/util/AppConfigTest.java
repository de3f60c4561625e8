/*
 * Checks that AppConfig keeps typed values, the last-check date and the recent-file list across a
 * save and a fresh load, and that FileLru holds only the ten most recently used files.
 */
package obmetra.vpgsql.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    @Test
    void savesAndLoadsValuesAndRecentFiles(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        AppConfig config = new AppConfig();
        config.writeString("Editor.FontFamily", "Mono");
        config.writeInteger("Editor.TabSize", 4);
        config.writeDouble("Editor.FontSize", 13.5);
        config.setLastCheck(LocalDate.of(2020, 1, 2));
        FileLru lru = new FileLru();
        // Twelve puts leave ten entries, f2 to f11, as the two least recent are dropped.
        for (int i = 0; i < 12; i++) lru.putFile("/work/f" + i + ".sql");
        config.saveFileLruCache(lru);
        config.save();

        AppConfig loaded = new AppConfig();
        loaded.load();
        assertEquals("Mono", loaded.readString("Editor.FontFamily", ""));
        assertEquals(4, loaded.readInteger("Editor.TabSize", 3));
        assertEquals(13.5, loaded.readDouble("Editor.FontSize", 0));
        assertEquals("none", loaded.readString("Missing", "none"));
        assertEquals(LocalDate.of(2020, 1, 2), loaded.getLastCheck());
        FileLru recent = new FileLru();
        loaded.loadFileLruCache(recent);
        assertEquals(new ArrayList<>(lru.values()), new ArrayList<>(recent.values()));
        // Iteration runs from least to most recently used, so f2 comes first after loading.
        assertEquals("/work/f2.sql", recent.values().iterator().next());
    }

    @Test
    void fileLruKeepsTenMostRecent() {
        FileLru lru = new FileLru();
        for (int i = 0; i < 10; i++) lru.putFile("/work/f" + i + ".sql");
        // Keys are bare file names; this get marks f0 as just used, so the put below evicts f1,
        // the least recent, instead.
        lru.get("f0.sql");
        lru.putFile("/other/f10.sql");
        assertEquals(10, lru.size());
        assertEquals(List.of("f2.sql", "f3.sql", "f4.sql", "f5.sql", "f6.sql", "f7.sql", "f8.sql", "f9.sql", "f0.sql", "f10.sql"),
                new ArrayList<>(lru.keySet()));
    }
}
