/*
 * Dagger bindings for what comes from outside the graph: the context App passes in, the device
 * language and the wallet UI config.
 */
package de.dravirix.app.dagger;

import android.content.Context;

import com.dravirix.moa.walletui.domain.WalletUIConfigProvider;

import de.dravirix.app.wallet.injection.WalletAppConfigProvider;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
public class AppModule {
    private final Context appContext;

    public AppModule(Context appContext) {
        this.appContext = appContext;
    }

    @Provides
    Context appContext() {
        return appContext;
    }

    @Provides
    @Named("appLanguage")
    String appLanguage() {
        // Not scoped, so each injection reads the first locale of the current configuration and
        // yields a language code such as "de".
        return appContext.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * The wallet UI library reads the app's config through this binding.
     */
    @Provides
    @Singleton
    WalletUIConfigProvider walletUIConfigProvider() {
        return new WalletAppConfigProvider();
    }
}
