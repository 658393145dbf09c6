/*
 * Reads named settings at runtime. getUrl serves every setting, not only URLs, and the named
 * getters fix the resource names.
 */
package de.dravirix.app.services;

import android.content.Context;

import de.dravirix.app.utils.StringUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's settings: string resources in res/values/settings.xml, each of which a system
 * property "settings.&lt;name&gt;" overrides. A missing one reads as "".
 */
@Singleton
public class ContextService {
    private final Context context;

    @Inject
    public ContextService(Context context) {
        this.context = context;
    }

    public String getUrl(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // The system property wins whenever it is set, even to an empty value; otherwise the
        // resource is used, or "" when no resource has that name.
        return System.getProperty("settings." + name, id == 0 ? "" : context.getString(id));
    }

    public String getOAuthClientName() {
        return getUrl("oauthClientName");
    }

    public String getOAuthDiscoveryUrl() {
        return getUrl("keycloakDiscoveryUrl");
    }

    public String getOAuthLoginUrl() {
        return getUrl("oauthLoginUrl");
    }

    public boolean hasOAuthLogin() {
        return StringUtil.isNotEmpty(getOAuthLoginUrl());
    }

    public boolean isCdnEnabled() {
        // Only "true", in any letter case, enables it; an empty or missing setting reads as false.
        return Boolean.parseBoolean(getUrl("cdnEnabled"));
    }

    public boolean isNotCdnEnabled() {
        return !isCdnEnabled();
    }
}
