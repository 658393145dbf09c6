/*
 * Runs the logout jobs end to end after a real login. The cases are a browser logout through the
 * end-session page, a logout that posts to a URL given by the caller and served by Host.serve, and
 * signOut with and without a configured logout URL. Effects are checked in the shop's session
 * count, the stored AuthState and the login timer. They are also checked in the local database
 * rows, the addresses preferences and the next login request.
 */
package de.dravirix.app.services.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import de.dravirix.app.Host;
import de.dravirix.app.MainActivity;
import de.dravirix.app.R;
import de.dravirix.app.db.AppDatabase;
import de.dravirix.app.services.JobTest;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LogoutJobsTest extends JobTest {

    @Test
    public void logoutEndsKeycloakAndShopSessions() throws Exception {
        login(false);
        int before = Host.shopSessionsOf(Host.EMAIL);
        activity.findViewById(R.id.button_logout).performClick();
        Host.Browser browser = Host.openBrowser(activity, MainActivity.REQUEST_LOGOUT);
        // The end-session page is the realm's logout endpoint taken from discovery.
        assertTrue(browser.url.startsWith("https://localhost:8443/realms/dravirix/protocol/openid-connect/logout"));
        browser.follow();
        TextView message = activity.findViewById(R.id.text_message);
        Host.await("logout message", () -> ("Goodbye, " + Host.EMAIL + ".").equals(message.getText().toString()));
        assertFalse(loggedIn());
        // One shop session fewer, so the logout ended the session that the login opened.
        assertEquals(before - 1, Host.shopSessionsOf(Host.EMAIL));
        assertEquals(activity.getString(R.string.logged_out), ((TextView) activity.findViewById(R.id.text_state)).getText().toString());
    }

    @Test
    public void logoutPostsToTheGivenUrl() throws Exception {
        login(false);
        int before = Host.shopSessionsOf(Host.EMAIL);
        // A one-off server that answers every request with a success body, so the message has to
        // come from the given URL and not from the shop.
        String given = Host.serve(200, "{\"status\":{\"code\":0},\"data\":{\"message\":\"Bye from the given URL\"}}");
        AtomicReference<String> message = new AtomicReference<>();
        // doLogout yields the message through a subscription, and the browser step still has to
        // happen before the message arrives.
        service().doLogout(activity, given).subscribe(message::set);
        Host.openBrowser(activity, MainActivity.REQUEST_LOGOUT).follow();
        Host.await("logout message", () -> message.get() != null);
        assertEquals("Bye from the given URL", message.get());
        // The shop keeps its session, because the logout went only to the given URL.
        assertEquals(before, Host.shopSessionsOf(Host.EMAIL));
    }

    @Test
    public void signOutDropsTokensAndLocalData() throws Exception {
        login(false);
        // The restart comes first so that the login timer is running after the startup refresh.
        restart();
        Host.await("startup refresh", JobTest::loggedIn);
        // The rows and preferences written here are what signOut is expected to clear.
        SQLiteDatabase db = new AppDatabase(activity).getWritableDatabase();
        db.execSQL("INSERT INTO user (email, password) VALUES (?, ?)", new Object[]{Host.EMAIL, "secret"});
        db.execSQL("INSERT INTO offline_ticket (email, ticket) VALUES (?, ?)", new Object[]{Host.EMAIL, "ticket-1"});
        SharedPreferences addresses = activity.getSharedPreferences("addresses", Context.MODE_PRIVATE);
        addresses.edit().putString("address", "Main Street 1").putString("inAppNavigationAddresses", "/tickets").commit();
        int before = Host.shopSessionsOf(Host.EMAIL);
        assertTrue(loginTimerRunning());

        // signOut runs without any browser page, and its effects are then awaited on the main
        // looper.
        service().signOut(null);
        Host.await("logged out", () -> !loggedIn());
        assertEquals(before - 1, Host.shopSessionsOf(Host.EMAIL));
        assertFalse(loginTimerRunning());
        assertNull(stored().getRefreshToken());
        assertNotNull(stored().getAuthorizationServiceConfiguration());
        // The user row stays with its password cleared, while the offline tickets are deleted
        // entirely.
        try (Cursor user = db.rawQuery("SELECT password FROM user", null);
             Cursor tickets = db.rawQuery("SELECT * FROM offline_ticket", null)) {
            assertTrue(user.moveToFirst());
            assertNull(user.getString(0));
            assertEquals(0, tickets.getCount());
        }
        assertTrue(addresses.getAll().isEmpty());
        // the login request no longer carries the hint of the last start
        service().doLogin(activity, false);
        assertNull(Uri.parse(Host.openBrowser(activity, MainActivity.REQUEST_LOGIN).url).getQueryParameter("login_hint"));
    }

    @Test
    public void signOutWithoutLogoutUrlPostsNothing() throws Exception {
        login(false);
        int before = Host.shopSessionsOf(Host.EMAIL);
        // An empty logout URL makes signOut drop the tokens without posting, so the shop session
        // and the logged-in state both remain.
        System.setProperty("settings.userLogout", "");
        service().signOut(null);
        Host.await("tokens dropped", () -> stored().getRefreshToken() == null);
        // A short fixed wait gives any post time to arrive before the count is checked.
        Host.idleFor(500);
        assertEquals(before, Host.shopSessionsOf(Host.EMAIL));
        assertTrue(loggedIn());
    }
}
