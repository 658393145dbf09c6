/*
 * A checked exception, so callers must handle a missing OAuth configuration.
 */
package de.dravirix.app.services.oauth;

/**
 * The OAuth login is not configured, for example without a discovery URL.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
