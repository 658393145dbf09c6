/*
 * The single graph that App builds; its getters are how code that is not injected reaches services
 * through Injector. Because the component is Singleton-scoped, each getter for a class marked
 * Singleton, such as LoginService or RxBus, returns the same instance on every call.
 */
package de.dravirix.app.dagger;

import com.dravirix.moa.walletui.domain.WalletUIConfigProvider;

import de.dravirix.app.bus.RxBus;
import de.dravirix.app.loader.DataLoader;
import de.dravirix.app.services.LoginService;
import de.dravirix.app.services.StateService;
import de.dravirix.app.services.UserAddressService;
import de.dravirix.app.services.oauth.OAuthServiceOld;
import de.dravirix.app.utils.ErrorHandler;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = AppModule.class)
public interface ApplicationComponent {
    OAuthServiceOld getOAuthService();

    LoginService getLoginService();

    UserAddressService getUserAddressService();

    ErrorHandler getErrorHandler();

    DataLoader getDataLoader();

    StateService getStateService();

    RxBus getBus();

    WalletUIConfigProvider getWalletUIConfigProvider();
}
