/*
 * Base for Robolectric tests that run the app's jobs end to end. Before each test it subscribes to
 * the app's event bus and starts the launcher activity. After each test it stops Host's servers
 * and clears every settings.* system property, so one test's overrides do not carry into the next.
 * Subclasses use the helpers to log in through the login page, to restart with changed settings,
 * and to read internal state: the stored AuthState, the refresh semaphore and the login timer.
 */
package de.dravirix.app.services;

import static org.junit.Assert.assertTrue;

import de.dravirix.app.App;
import de.dravirix.app.Host;
import de.dravirix.app.MainActivity;
import de.dravirix.app.dagger.ApplicationComponent;
import de.dravirix.app.dagger.Injector;
import de.dravirix.app.services.oauth.AuthStateManager;
import de.dravirix.app.services.oauth.OAuthServiceOld;

import net.openid.appauth.AuthState;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A job run as the user runs it: the started app, its launcher activity, the events posted on
 * the bus, and a login through Keycloak's page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * A copy-on-write list lets tests stream over the events while the bus keeps adding to it.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<>();
    protected MainActivity activity;

    @Before
    public void startActivity() {
        // before the activity's setup, which runs the main looper: a fast failure is posted there
        component().getBus().toObservable().subscribe(events::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void clearSettings() {
        Host.stopServers();
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("settings.")).forEach(System::clearProperty);
    }

    protected static ApplicationComponent component() {
        return Injector.INSTANCE.getApplicationComponent();
    }

    protected static OAuthServiceOld service() {
        return component().getOAuthService();
    }

    /**
     * A new start of the app in this process, with the settings as they are now.
     */
    protected void restart() {
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // Old events are dropped before startActivity subscribes again, so posted only sees what
        // the new start produces.
        events.clear();
        startActivity();
    }

    /**
     * The AuthState as the app has stored it.
     */
    protected static AuthState stored() {
        return AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent();
    }

    protected static boolean loggedIn() {
        return component().getStateService().loggedInState().blockingFirst();
    }

    protected boolean posted(Class<?> type) {
        return events.stream().anyMatch(type::isInstance);
    }

    /**
     * The free permits of the service's refresh semaphore: one whenever no refresh or post holds it.
     */
    protected static int refreshPermits() throws Exception {
        // The semaphore is private to the service and is read by reflection, so the field name
        // here has to match the one in OAuthServiceOld.
        Field field = OAuthServiceOld.class.getDeclaredField("refreshSemaphore");
        field.setAccessible(true);
        return ((Semaphore) field.get(service())).availablePermits();
    }

    protected static boolean loginTimerRunning() {
        LoginService loginService = component().getLoginService();
        // The timer counts as running only when it exists and has not been disposed.
        return loginService.timer != null && !loginService.timer.isDisposed();
    }

    /**
     * Logs in through Keycloak's page and waits until the shop has the session.
     */
    protected void login(boolean webshopRequired) throws Exception {
        // doLogin starts the login request for result; openBrowser picks it up, and the form post
        // sends the code back to the activity.
        service().doLogin(activity, webshopRequired);
        Host.openBrowser(activity, MainActivity.REQUEST_LOGIN).login(Host.USER, Host.PASSWORD);
        Host.await("logged in", JobTest::loggedIn);
        assertTrue(service().isAuthorized());
    }
}
