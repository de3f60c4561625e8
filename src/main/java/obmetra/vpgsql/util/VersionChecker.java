/*
 * Reads the first line of a text resource from the URL in VPGSQL_VERSION_URL, or from the built-in
 * address, and reports it as the latest released version.
 */
package obmetra.vpgsql.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class VersionChecker {
    public static final String APP_VERSION = "1.1.2";
    private static final String APP_WEB="https://updates.example/last_version";


    private String getPageContent() throws IOException {
        String line = null;
        URL url = new URL(System.getenv().getOrDefault("VPGSQL_VERSION_URL", APP_WEB));
        try (InputStream is = url.openStream();  BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                // Only the first line is read; an empty response yields null.
                if ((line = br.readLine()) != null) return line;
        }

        return line;
    }

    public static String getLastVersion(){
        String result = null;
        VersionChecker v = new VersionChecker();
        try {
            result = v.getPageContent();
            // A non-empty answer outside the 1.x series is discarded as null.
            if (!StringUtils.isEmpty(result) && !result.startsWith("1.") ) result = null; // версия 1.*
        } catch (Throwable t){
            System.out.println(t.getMessage());
        }
        return result;
    }
}
