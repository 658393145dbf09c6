/*
 * Checks what a plain app start produces. The injection component hands out one shared OAuth
 * service with all of its dependencies set. Discovery fills in the configuration of the stored
 * AuthState. A tap on the login button opens an authorization page built from the app's settings.
 * A second test checks that the wallet library's config provider comes from the same graph and
 * carries fixed values.
 */
package de.dravirix.app.services.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.dravirix.moa.walletui.domain.WalletUIConfigProvider;
import com.dravirix.moa.walletui.ui.common.environment.Environment;

import de.dravirix.app.Host;
import de.dravirix.app.MainActivity;
import de.dravirix.app.dagger.ApplicationComponent;
import de.dravirix.app.dagger.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsTheGraphAndPreparesTheLogin() {
        ApplicationComponent component = Injector.INSTANCE.getApplicationComponent();
        OAuthServiceOld service = component.getOAuthService();
        // assertSame shows the service is scoped, so every getter returns one instance.
        assertSame(service, component.getOAuthService());
        for (Object field : new Object[]{service.bus, service.appLanguage, service.networkUtils, service.contextService,
                service.timerService, service.appContext, service.l10NService, service.stateService}) {
            assertNotNull(field);
        }
        // The service holds the same bus and state service as the component, so what it posts and
        // publishes reaches the rest of the graph.
        assertSame(component.getBus(), service.bus);
        assertSame(component.getStateService(), service.stateService);

        AuthStateManager stored = AuthStateManager.getInstance(RuntimeEnvironment.getApplication());
        // Discovery completes after the start, and await idles the main looper until the stored
        // configuration has been set.
        Host.await("discovery", () -> AuthStateManager.getInstance(RuntimeEnvironment.getApplication())
                .getCurrent().getAuthorizationServiceConfiguration() != null);
        assertEquals("https://localhost:8443/realms/dravirix/protocol/openid-connect/auth",
                AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent()
                        .getAuthorizationServiceConfiguration().authorizationEndpoint.toString());
        assertFalse(service.isAuthorized());
        // A fresh start holds no tokens, only the fetched configuration.
        assertNull(stored.getCurrent().getRefreshToken());

        // the prepared auth request opens at once, without a login hint
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(de.dravirix.app.R.id.button_login).performClick();
        // The query of the page URI holds the request parameters that the app built.
        Uri page = Uri.parse(Host.openBrowser(activity, MainActivity.REQUEST_LOGIN).url);
        assertEquals("dravirix-app", page.getQueryParameter("client_id"));
        assertEquals("appauth.shop.example://oauth2redirect", page.getQueryParameter("redirect_uri"));
        assertEquals("openid email profile", page.getQueryParameter("scope"));
        assertNull(page.getQueryParameter("login_hint"));
    }

    @Test
    public void walletLibraryReadsTheAppConfigThroughTheGraph() {
        WalletUIConfigProvider config = Injector.INSTANCE.getApplicationComponent().getWalletUIConfigProvider();
        // The same provider instance is returned on every call.
        assertSame(config, Injector.INSTANCE.getApplicationComponent().getWalletUIConfigProvider());
        assertEquals(Environment.PRODUCTION, config.getEnvironment());
        assertEquals("com.oeticket.mobile.app.Android", config.getAppScheme());
        assertEquals("5.7.70", config.getVersionName());
        assertEquals(5007070, config.getVersionCode());
        assertEquals("oeticket", config.getFlavor());
        assertEquals("IPM", config.getEnvAffiliate());
        assertNull(config.getUtmTrackingParams());
        assertEquals(2, config.getLegalLinkList().size());
    }
}
