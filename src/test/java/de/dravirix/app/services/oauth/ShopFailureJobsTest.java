/*
 * Drives the login's post of the ID token to the shop into failures and checks how the app reports
 * each one. Each case sets the login URL or client name through a system property, restarts, and
 * then waits on the event list, the latest Robolectric alert dialog or the service's error
 * message. startupPostFailsAt is the shared path: it expects the start to end signed out with the
 * refresh permit given back, and returns the CallbackEvent that carries the error kind.
 */
package de.dravirix.app.services.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import de.dravirix.app.Host;
import de.dravirix.app.MainActivity;
import de.dravirix.app.bus.CallbackEvent;
import de.dravirix.app.bus.HandleErrorEvent;
import de.dravirix.app.bus.MenuToggleEvent;
import de.dravirix.app.model.exceptions.NetworkErrorEnum;
import de.dravirix.app.services.JobTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShopFailureJobsTest extends JobTest {
    /**
     * Port 1 on localhost, where the post fails to connect; the connection-failure and no-network
     * cases both depend on that.
     */
    private static final String CLOSED = "http://localhost:1/oauth/login";

    /**
     * A new start whose refresh posts the ID token to the given URL, and the CallbackEvent of its
     * failure.
     */
    private CallbackEvent startupPostFailsAt(String loginUrl) throws Exception {
        System.setProperty("settings.oauthLoginUrl", loginUrl);
        restart();
        Host.await("callback event", () -> posted(CallbackEvent.class));
        assertFalse(loggedIn());
        assertEquals(1, refreshPermits());
        // Takes the first CallbackEvent in the list, so the three calls in
        // retryKindFollowsNetworkAndServerAnswer depend on restart leaving only this start's
        // events there.
        return (CallbackEvent) events.stream().filter(CallbackEvent.class::isInstance).findFirst().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void connectionFailureOffersARetryThatLogsIn() throws Exception {
        login(false);
        assertEquals(NetworkErrorEnum.UNKOWN_RETRY, startupPostFailsAt(CLOSED).getErrorKind());
        Host.await("error dialog", () -> dialog() != null);
        assertEquals(activity.getString(de.dravirix.app.R.string.ux_networkerror_no_connect_short),
                shadowOf(dialog()).getMessage().toString());
        // Cleared before the click so that the retry posts to the default login URL; if it were
        // left set, the retry would hit the closed port again and never log in.
        System.clearProperty("settings.oauthLoginUrl");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await("logged in after the retry", JobTest::loggedIn);
    }

    @Test
    public void retryKindFollowsNetworkAndServerAnswer() throws Exception {
        login(false);
        assertEquals(NetworkErrorEnum.NO_RETRY, startupPostFailsAt(Host.serve(500, "")).getErrorKind());
        CallbackEvent later = startupPostFailsAt(Host.serve(503, "", "Retry-After", "7"));
        assertEquals(NetworkErrorEnum.RETRY, later.getErrorKind());
        assertEquals(7, later.getRetryAfter());
        // With no active network, the same connection failure gives NO_NETWORK_RETRY instead of
        // UNKOWN_RETRY; this step comes last so the two server answers above are judged with a
        // network present.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(NetworkErrorEnum.NO_NETWORK_RETRY, startupPostFailsAt(CLOSED).getErrorKind());
    }

    @Test
    public void shopRefusingTheTokenShowsItsError() throws Exception {
        // the shop takes ID tokens of the app's client only
        System.setProperty("settings.oauthClientName", "other-app");
        restart();
        service().doLogin(activity, false);
        Host.openBrowser(activity, MainActivity.REQUEST_LOGIN).login(Host.USER, Host.PASSWORD);
        // The refusal must post both events; waiting on only one could pass before the other is
        // sent.
        Host.await("error events", () -> posted(HandleErrorEvent.class) && posted(MenuToggleEvent.class));
        Host.await("error dialog", () -> dialog() != null);
        assertEquals("The ID token was not issued for this shop.", shadowOf(dialog()).getMessage().toString());
        assertFalse(loggedIn());
    }

    @Test
    public void answerThatIsNotOkKeepsItsMessage() throws Exception {
        login(false);
        // HTTP 200 whose JSON status is not OK: the failure is found in the body, and its errorMsg
        // is kept on the service for getMoaErrorMsg.
        System.setProperty("settings.oauthLoginUrl", Host.serve(200, "{\"status\":{\"code\":3,\"errorMsg\":\"The shop is closed.\"}}"));
        restart();
        Host.await("error message", () -> "The shop is closed.".equals(service().getMoaErrorMsg()));
        assertFalse(loggedIn());
    }
}
