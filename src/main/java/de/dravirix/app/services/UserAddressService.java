/*
 * Removes single entries from the private "addresses" preferences and keeps all others. apply
 * makes the removal visible in memory at once but writes it to disk in the background.
 */
package de.dravirix.app.services;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's stored address and the addresses of in-app navigation.
 */
@Singleton
public class UserAddressService {
    static final String PREFS = "addresses";
    private final SharedPreferences prefs;

    @Inject
    public UserAddressService(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void clearInAppNvigationAddresses() {
        prefs.edit().remove("inAppNavigationAddresses").apply();
    }

    public void resetAddress() {
        prefs.edit().remove("address").apply();
    }
}
