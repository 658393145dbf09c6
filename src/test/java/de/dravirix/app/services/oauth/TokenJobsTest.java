package de.dravirix.app.services.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.dravirix.app.Host;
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
        flowable.firstElement().subscribe(value::set);
        Host.await("a value", () -> value.get() != null);
        return value.get();
    }

    @Test
    public void accessTokenIsRefreshedWhenNeeded() throws Exception {
        assertEquals("", first(service().getAccessToken()));
        login(false);
        String token = stored().getAccessToken();
        assertEquals(token, first(service().getAccessToken()));
        service().setNeedsRefresh();
        String refreshed = first(service().getAccessToken());
        assertNotEquals(token, refreshed);
        assertEquals(stored().getAccessToken(), refreshed);

        // once Keycloak has ended the session, the refresh is refused and the app signs out
        Host.request(new CookieManager(), "GET", "https://localhost:8443/realms/dravirix/protocol/openid-connect/logout?client_id=dravirix-app&id_token_hint="
                + URLEncoder.encode(stored().getIdToken(), "UTF-8"), null);
        service().setNeedsRefresh();
        AtomicReference<Throwable> refused = new AtomicReference<>();
        service().getAccessToken().subscribe(t -> { }, refused::set);
        Host.await("refresh refused", () -> refused.get() != null);
        Host.await("signed out", () -> !loggedIn());
        assertFalse(service().isAuthorized());
        assertEquals("", first(service().getAccessToken()));
    }

    @Test
    public void refreshAndSendPostsTheIdTokenAndRunsQueuedActions() throws Exception {
        login(false);
        AtomicInteger actions = new AtomicInteger();
        service().setNeedsRefresh();
        String token = first(service().refreshTokenAndSend2MoaLogin(() -> actions.incrementAndGet()));
        assertEquals(stored().getAccessToken(), token);
        JSONObject session = Host.shopSessions().getJSONObject(Host.shopSessions().length() - 1);
        assertTrue(session.getBoolean("webshopRequired"));
        assertEquals(2, session.getInt("logins"));
        assertEquals(1, actions.get());

        first(service().refreshTokenAndSend2MoaLogin(false));
        session = Host.shopSessions().getJSONObject(Host.shopSessions().length() - 1);
        assertFalse(session.getBoolean("webshopRequired"));
        assertEquals(3, session.getInt("logins"));
        assertEquals(1, actions.get());
    }

    @Test
    public void claimsAreReadFromTheAccessToken() throws Exception {
        login(false);
        Map<String, Object> values = service().getValuesFromToken(new String[]{"email", "realm_access", "not_there"});
        assertEquals(Host.EMAIL, values.get("email"));
        assertTrue(values.get("realm_access") instanceof Map);
        assertNotNull(((Map<?, ?>) values.get("realm_access")).get("roles"));
        assertFalse(values.containsKey("not_there"));
    }

    @Test
    public void clearStateDropsTokensAndKeepsTheConfiguration() throws Exception {
        login(false);
        assertTrue(service().hasToken());
        service().clearState();
        assertFalse(service().isAuthorized());
        assertFalse(service().hasToken());
        assertNotNull(stored().getAuthorizationServiceConfiguration());
        assertEquals(null, service().getMoaErrorMsg());
    }
}
