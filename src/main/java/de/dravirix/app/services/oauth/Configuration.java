/*
 * Holds the OAuth client setup. Only the discovery URI is fixed; the other fields are set after
 * construction and stay null until then. updateConfig compares serialized configurations to tell
 * callers whether discovery returned something new.
 */
package de.dravirix.app.services.oauth;

import android.net.Uri;

import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * The OAuth client's settings and the last discovery configuration seen.
 */
public class Configuration {
    private final Uri discoveryUri;
    private String clientId;
    private String scope;
    private Uri redirectUri;
    private Uri endSessionRedirectUri;
    /**
     * JSON of the last configuration passed to updateConfig; it is null at first, so the first
     * call always reports a change.
     */
    private String lastConfig;

    private Configuration(Uri discoveryUri, String clientId) {
        this.discoveryUri = discoveryUri;
        this.clientId = clientId;
    }

    /**
     * Each call creates a new instance, so no instance is shared.
     */
    public static Configuration getInstance(Uri discoveryUri, String clientId) {
        return new Configuration(discoveryUri, clientId);
    }

    /**
     * Remembers the configuration; true when it differs from the one seen before.
     */
    public boolean updateConfig(AuthorizationServiceConfiguration config) {
        String json = config.toJsonString();
        // For example, two calls with the same configuration return true, then false.
        boolean changed = !json.equals(lastConfig);
        lastConfig = json;
        return changed;
    }

    public Uri getDiscoveryUri() {
        return discoveryUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(Uri redirectUri) {
        this.redirectUri = redirectUri;
    }

    public Uri getEndSessionRedirectUri() {
        return endSessionRedirectUri;
    }

    public void setEndSessionRedirectUri(Uri endSessionRedirectUri) {
        this.endSessionRedirectUri = endSessionRedirectUri;
    }
}
