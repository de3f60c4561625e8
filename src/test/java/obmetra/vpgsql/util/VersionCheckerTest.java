/*
 * Verifies that VersionChecker.getLastVersion returns the version read from its configured source,
 * expecting exactly "1.2.0".
 */
package obmetra.vpgsql.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionCheckerTest {

    @Test
    void readsLastVersionAtVersionUrl() {
        // Surefire points VPGSQL_VERSION_URL at stubs/last_version
        assertEquals("1.2.0", VersionChecker.getLastVersion());
    }
}
