/*
 * Base of the loaders, with a shared URL check.
 */
package de.dravirix.app.loader;

import java.net.URL;

public abstract class AbstractLoader {

    /**
     * An http or https URL with a host.
     */
    public static boolean isValidUrl(String url) {
        // Null or unparsable input throws from the URL constructor and yields false; an ftp URL
        // fails the protocol test, and an https URL without a host fails the host test.
        try {
            URL parsed = new URL(url);
            return ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    && !parsed.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
