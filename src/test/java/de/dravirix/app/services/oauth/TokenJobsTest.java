/*
 * Checks the service's token handling against Keycloak and the test shop host: handing out access
 * tokens, refreshing them once they are marked due, posting the refreshed ID token to the shop and
 * running queued actions, reading claims, and clearing state. The helper first turns a token
 * Flowable into its first value by letting the main thread run until the value arrives. Several
 * cases also check that the refresh permit count is back at 1 after a refresh ends, whether it
 * succeeded or was refused.
 */
package de.dravirix.app.services.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.auth0.android.jwt.JWT;

import de.dravirix.app.Host;
import de.dravirix.app.MainActivity;
import de.dravirix.app.bus.HandleErrorEvent;
import de.dravirix.app.bus.MenuToggleEvent;
import de.dravirix.app.services.JobTest;

import io.reactivex.Flowable;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class TokenJobsTest extends JobTest {

    /**
     * The first value, waited for while the main thread runs its tasks.
     */
    private static <T> T first(Flowable<T> flowable) {
        AtomicReference<T> value = new AtomicReference<>();
        // An empty or failing flowable leaves the value null, so the wait below never succeeds;
        // only a first element ends it.
        flowable.firstElement().subscribe(value::set);
        Host.await("a value", () -> value.get() != null);
        return value.get();
    }

    @Test
    public void accessTokenIsRefreshedWhenNeeded() throws Exception {
        // Before any login, the service answers with an empty string rather than an error.
        assertEquals("", first(service().getAccessToken()));
        login(false);
        String token = stored().getAccessToken();
        assertEquals(token, first(service().getAccessToken()));
        // Marks the token as due, so the next getAccessToken refreshes instead of returning the
        // stored value, and the stored token is replaced by the new one.
        service().setNeedsRefresh();
        String refreshed = first(service().getAccessToken());
        assertNotEquals(token, refreshed);
        assertEquals(stored().getAccessToken(), refreshed);

        // once Keycloak has ended the session, the refresh is refused and the app signs out
        Host.request(new CookieManager(), "GET", "https://localhost:8443/realms/dravirix/protocol/openid-connect/logout?client_id=dravirix-app&id_token_hint="
                + URLEncoder.encode(stored().getIdToken(), "UTF-8"), null);
        service().setNeedsRefresh();
        AtomicReference<Throwable> refused = new AtomicReference<>();
        // Subscribes with an error consumer so that the refused refresh arrives here as a
        // Throwable.
        service().getAccessToken().subscribe(t -> { }, refused::set);
        Host.await("refresh refused", () -> refused.get() != null);
        Host.await("signed out", () -> !loggedIn());
        assertEquals(1, refreshPermits());
        assertFalse(service().isAuthorized());
        assertEquals("", first(service().getAccessToken()));
    }

    @Test
    public void refreshAndSendPostsTheIdTokenAndRunsQueuedActions() throws Exception {
        login(false);
        AtomicInteger actions = new AtomicInteger();
        // The ID token's issued-at time is in whole seconds, so waiting 1.1 s makes the refresh's
        // token differ from the login's, and the idTokenIssuedAt check below can tell the two
        // apart.
        Host.idleFor(1100);
        service().setNeedsRefresh();
        String token = first(service().refreshTokenAndSend2MoaLogin(() -> actions.incrementAndGet()));
        assertEquals(stored().getAccessToken(), token);
        JSONObject session = Host.shopSessions().getJSONObject(Host.shopSessions().length() - 1);
        // the ID token of the refresh, a second younger than the login's
        assertEquals(new JWT(stored().getIdToken()).getIssuedAt().getTime() / 1000, session.getLong("idTokenIssuedAt"));
        assertTrue(session.getBoolean("webshopRequired"));
        // The count goes to 1 for the login, 2 for this refresh and 3 for the call below.
        assertEquals(2, session.getInt("logins"));
        assertEquals(1, actions.get());

        first(service().refreshTokenAndSend2MoaLogin(false));
        session = Host.shopSessions().getJSONObject(Host.shopSessions().length() - 1);
        assertFalse(session.getBoolean("webshopRequired"));
        assertEquals(3, session.getInt("logins"));
        // The action queued with the first refresh ran once, and the call without an action does
        // not run it again.
        assertEquals(1, actions.get());
    }

    /**
     * A login through the other app's client, which gets no refresh token and whose ID token the
     * shop refuses, then due for a refresh.
     */
    private void loginWithoutRefreshToken() throws Exception {
        service().doLogin(activity, false);
        Host.openBrowser(activity, MainActivity.REQUEST_LOGIN).login(Host.USER, Host.PASSWORD);
        Host.await("shop refused", () -> posted(HandleErrorEvent.class));
        assertNull(stored().getRefreshToken());
        service().setNeedsRefresh();
        // Cleared so that later waits on posted events see only what comes after the refresh is
        // marked due.
        events.clear();
    }

    @Test
    public void refreshWithoutRefreshTokenGivesThePermitBack() throws Exception {
        System.setProperty("settings.oauthClientName", "other-app");
        restart();
        loginWithoutRefreshToken();
        // A new login while a refresh is due and no refresh token exists ends the login signed out
        // and gives the permit back.
        service().doLogin(activity, false);
        Host.await("login ended", () -> posted(MenuToggleEvent.class));
        assertFalse(service().isAuthorized());
        assertEquals(1, refreshPermits());

        // No restart here: the other-app client name set above still applies to this second login.
        loginWithoutRefreshToken();
        assertEquals("", first(service().getAccessToken()));
        assertFalse(service().isAuthorized());
        assertEquals(1, refreshPermits());
    }

    @Test
    public void claimsAreReadFromTheAccessToken() throws Exception {
        login(false);
        Map<String, Object> values = service().getValuesFromToken(new String[]{"email", "realm_access", "not_there"});
        assertEquals(Host.EMAIL, values.get("email"));
        assertTrue(values.get("realm_access") instanceof Map);
        assertNotNull(((Map<?, ?>) values.get("realm_access")).get("roles"));
        // A claim the token lacks is left out of the map rather than mapped to null.
        assertFalse(values.containsKey("not_there"));
    }

    @Test
    public void clearStateDropsTokensAndKeepsTheConfiguration() throws Exception {
        login(false);
        assertTrue(service().hasToken());
        service().clearState();
        assertFalse(service().isAuthorized());
        assertFalse(service().hasToken());
        // The authorization service configuration survives clearState; only the tokens and the
        // shop error message are dropped.
        assertNotNull(stored().getAuthorizationServiceConfiguration());
        assertEquals(null, service().getMoaErrorMsg());
    }
}
