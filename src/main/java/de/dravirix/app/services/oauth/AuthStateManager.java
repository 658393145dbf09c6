/*
 * Caches one AuthState in memory and mirrors every change into the "AuthState" preferences as
 * JSON. getCurrent loads it lazily. replace writes to storage before updating the cache, and the
 * update methods change the current state in place, then persist it through replace. Each
 * getInstance call builds a new manager, so instances share the stored file but not the cache.
 */
package de.dravirix.app.services.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the AuthState in the app's preferences, so that it survives a restart.
 */
public class AuthStateManager {
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";
    private final SharedPreferences prefs;
    private AuthState current;

    private AuthStateManager(Context context) {
        prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static AuthStateManager getInstance(Context context) {
        return new AuthStateManager(context);
    }

    public synchronized AuthState getCurrent() {
        if (current == null) {
            current = new AuthState();
            String stored = prefs.getString(KEY_STATE, null);
            if (stored != null) {
                try {
                    current = AuthState.jsonDeserialize(stored);
                } catch (JSONException e) {
                    // Unreadable JSON is removed from storage, which leaves the fresh empty
                    // AuthState as current.
                    prefs.edit().remove(KEY_STATE).commit();
                }
            }
        }
        return current;
    }

    public synchronized AuthState replace(AuthState state) {
        // commit writes synchronously, so storage holds the state before the caller gets it back.
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
        current = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    public synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }
}
