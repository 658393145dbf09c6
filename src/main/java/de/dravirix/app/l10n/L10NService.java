/*
 * Maps a resource name to its string at runtime by name lookup.
 */
package de.dravirix.app.l10n;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Localized texts from the app's string resources, looked up by key; an unknown key is returned
 * as it is.
 */
@Singleton
public class L10NService {
    private final Context context;

    @Inject
    public L10NService(Context context) {
        this.context = context;
    }

    public String getString(String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, so a key such as "ux_retry" with no
        // matching resource comes back as the literal "ux_retry".
        return id == 0 ? key : context.getString(id);
    }
}
