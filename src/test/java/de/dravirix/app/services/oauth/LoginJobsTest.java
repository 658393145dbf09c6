/*
 * Runs the OAuth service's login jobs end to end against the login page and the shop's session
 * list. The cases are a first login, a login while already authorized, logins with discovery
 * unreachable or missing, failed and refused logins, and the refresh on restart. Each test starts
 * from JobTest's fresh activity and bus subscription, and changes settings through settings.*
 * system properties followed by restart(). Effects are read from bus events, the stored AuthState,
 * the shop's session count and the dialogs shown.
 */
package de.dravirix.app.services.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import de.dravirix.app.Host;
import de.dravirix.app.MainActivity;
import de.dravirix.app.bus.RunEventsToDoEvent;
import de.dravirix.app.bus.SequenceUpdateEvent;
import de.dravirix.app.bus.ShowAlertEvent;
import de.dravirix.app.services.JobTest;

import net.openid.appauth.AuthorizationException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginJobsTest extends JobTest {

    @Test
    public void firstLoginOpensTheShopSession() throws Exception {
        // Counts are compared with the shop's state before the test, because sessions from earlier
        // tests may still be there.
        int before = Host.shopSessionsOf(Host.EMAIL);
        login(true);
        assertEquals(before + 1, Host.shopSessionsOf(Host.EMAIL));
        // The newest session is taken as the last entry of the list.
        JSONObject session = Host.shopSessions().getJSONObject(Host.shopSessions().length() - 1);
        assertTrue(session.getBoolean("webshopRequired"));
        Host.await("sequence update", () -> posted(SequenceUpdateEvent.class));
        assertTrue(loginTimerRunning());
        assertNotNull(stored().getRefreshToken());
        // One free permit means no refresh or post still holds the semaphore after the login.
        assertEquals(1, refreshPermits());

        // the next start prefills the login hint with the email
        restart();
        // The new start signs the user in again from the stored tokens without opening the
        // browser.
        Host.await("startup refresh", () -> loggedIn());
        assertEquals(Host.EMAIL, service().oldHint);
    }

    @Test
    public void loginWhileAuthorizedPostsAgainWithoutBrowser() throws Exception {
        login(false);
        int before = Host.shopSessionsOf(Host.EMAIL);
        JSONObject session = Host.shopSessions().getJSONObject(Host.shopSessions().length() - 1);
        // While already authorized, doLogin posts to the shop again instead of starting the
        // browser, so no request for result is queued.
        service().doLogin(activity, true);
        Host.await("run events", () -> posted(RunEventsToDoEvent.class));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the same shop session, logged in once more, now for the webshop
        assertEquals(before, Host.shopSessionsOf(Host.EMAIL));
        JSONObject again = Host.shopSessions().getJSONObject(Host.shopSessions().length() - 1);
        assertEquals(session.getInt("logins") + 1, again.getInt("logins"));
        assertTrue(again.getBoolean("webshopRequired"));
    }

    @Test
    public void loginBeforeDiscoveryFetchesItThenOpensThePage() throws Exception {
        // Keycloak unreachable: the dialog's retry starts the login again
        String discovery = service().contextService.getOAuthDiscoveryUrl();
        // The override only takes effect after restart, which rebuilds the app from the current
        // settings.
        System.setProperty("settings.keycloakDiscoveryUrl", "https://localhost:1/realms/dravirix/.well-known/openid-configuration");
        restart();
        service().doLogin(activity, false);
        Host.await("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The working URL is restored before the retry, so the retried discovery succeeds.
        System.setProperty("settings.keycloakDiscoveryUrl", discovery);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.openBrowser(activity, MainActivity.REQUEST_LOGIN).login(Host.USER, Host.PASSWORD);
        Host.await("logged in", JobTest::loggedIn);
    }

    @Test
    public void loginWithoutDiscoveryUrlOpensNothing() {
        // An empty discovery URL makes doLogin do nothing at all, neither a request nor a dialog.
        System.setProperty("settings.keycloakDiscoveryUrl", "");
        restart();
        // Dialogs left over from earlier starts are cleared, so the null check below concerns only
        // this login.
        ShadowAlertDialog.reset();
        service().doLogin(activity, false);
        // A fixed wait, because success here means nothing happens and so there is no event to
        // await.
        Host.idleFor(1000);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedLoginResetsStateAndShowsTheError() throws Exception {
        // a redirect carrying an error leaves only the configuration
        login(false);
        // An error result intent is passed straight to doUpdateAuthState, as if the browser had
        // returned it.
        service().doUpdateAuthState(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent());
        Host.await("state reset", () -> stored().getRefreshToken() == null);
        assertNotNull(stored().getAuthorizationServiceConfiguration());
        assertNull(stored().getAuthorizationException());
        assertFalse(service().isAuthorized());

        // a code that Keycloak refuses
        String expired = service().l10NService.getString("ux_oauth_expired_token_error");
        service().doLogin(activity, false);
        Host.Browser browser = Host.openBrowser(activity, MainActivity.REQUEST_LOGIN);
        // The request's own state is echoed back, so the response matches the request and only the
        // code is wrong.
        String state = android.net.Uri.parse(browser.url).getQueryParameter("state");
        browser.returnTo("appauth.shop.example://oauth2redirect?code=refused&state=" + state);
        Host.await("alert", () -> posted(ShowAlertEvent.class));
        // The expected text is read from the same localization service that the app uses for the
        // alert.
        assertEquals(expired, service().getMoaErrorMsg());
        Host.await("alert shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(expired, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(service().isAuthorized());
        assertFalse(loggedIn());

        // without network the alert says so
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service().doLogin(activity, false);
        browser = Host.openBrowser(activity, MainActivity.REQUEST_LOGIN);
        state = android.net.Uri.parse(browser.url).getQueryParameter("state");
        browser.returnTo("appauth.shop.example://oauth2redirect?code=refused&state=" + state);
        // Waits until the message changes, because the earlier error message is still stored at
        // this point.
        Host.await("no network message", () -> !expired.equals(service().getMoaErrorMsg()));
        assertEquals(service().l10NService.getString("ux_networkerror_no_connect_short"), service().getMoaErrorMsg());
    }

    @Test
    public void restartRefreshesAndPostsTheNewIdToken() throws Exception {
        login(false);
        String idToken = stored().getIdToken();
        int before = Host.shopSessionsOf(Host.EMAIL);
        // After restart, new tokens are fetched with the stored refresh token and the new id token
        // is posted to the shop, which then counts one more session.
        restart();
        Host.await("startup refresh posted", JobTest::loggedIn);
        assertEquals(before + 1, Host.shopSessionsOf(Host.EMAIL));
        assertNotEquals(idToken, stored().getIdToken());

        // not while the CDN is enabled
        System.setProperty("settings.cdnEnabled", "true");
        // With the CDN setting on, restart must neither refresh nor post, so the tokens and the
        // session count stay as they were, and the user is not logged in although still
        // authorized.
        String tokenBefore = stored().getIdToken();
        restart();
        // A fixed wait, because success here means nothing happens.
        Host.idleFor(2000);
        assertFalse(loggedIn());
        assertEquals(before + 1, Host.shopSessionsOf(Host.EMAIL));
        assertEquals(tokenBefore, stored().getIdToken());
        assertTrue(service().isAuthorized());
    }
}
