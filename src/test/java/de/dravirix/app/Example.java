/*
 * Drives one full login and logout of the started app under Robolectric, playing only the browser
 * and the user's input through Host and printing each step. Control passes from a button click to
 * the activity starting a request for result. Host.openBrowser picks that request up, answers it
 * over HTTP and feeds the result back into the activity. The test then polls the views until the
 * shown state changes. Logout has to follow login, because it reuses the same activity and
 * session.
 */
package de.dravirix.app;

import android.widget.TextView;

import de.dravirix.app.dagger.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started under Robolectric; the host does only its part: the browser, and the user's
 * taps and typing on Keycloak's pages. Prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void loginAndLogout() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.text_state);
        TextView message = activity.findViewById(R.id.text_message);
        System.out.println("app started: " + state.getText());

        System.out.println("user taps 'Log in'");
        activity.findViewById(R.id.button_login).performClick();
        Host.Browser browser = Host.openBrowser(activity, MainActivity.REQUEST_LOGIN);
        // The query is cut off so that only the page address is printed, without the request
        // parameters.
        System.out.println("app opened Keycloak's login page: " + browser.url.replaceAll("\\?.*", ""));
        System.out.println("user types " + Host.USER + "'s name and password");
        browser.login(Host.USER, Host.PASSWORD);
        Host.await("logged in", () -> activity.getString(R.string.logged_in).equals(state.getText().toString()));
        System.out.println("app shows: " + state.getText() + "; the shop holds " + Host.shopSessionsOf(Host.EMAIL) + " session(s) of " + Host.EMAIL);
        System.out.println("e-mail claim of the access token: "
                + Injector.INSTANCE.getApplicationComponent().getOAuthService().getValuesFromToken(new String[]{"email"}));

        System.out.println("user taps 'Log out'");
        activity.findViewById(R.id.button_logout).performClick();
        browser = Host.openBrowser(activity, MainActivity.REQUEST_LOGOUT);
        System.out.println("app opened Keycloak's logout page: " + browser.url.replaceAll("\\?.*", ""));
        browser.follow();
        // The message is awaited before the state text, so the printed line shows both once the
        // logout result has been handled.
        Host.await("logout message", () -> message.getText().length() > 0);
        Host.await("logged out", () -> activity.getString(R.string.logged_out).equals(state.getText().toString()));
        System.out.println("app shows: " + state.getText() + ", \"" + message.getText() + "\"; the shop holds " + Host.shopSessionsOf(Host.EMAIL) + " session(s) of " + Host.EMAIL);
    }
}
