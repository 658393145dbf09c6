/*
 * Runs once per process, before any activity is created. The graph goes to Injector before the
 * OAuth setup starts, so code reached from that setup, such as TimerService's ticks, can already
 * find it.
 */
package de.dravirix.app;

import android.app.Application;

import de.dravirix.app.dagger.AppModule;
import de.dravirix.app.dagger.ApplicationComponent;
import de.dravirix.app.dagger.DaggerApplicationComponent;
import de.dravirix.app.dagger.Injector;

/**
 * Builds the Dagger graph, hands it to Injector and starts the OAuth service.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationComponent component = DaggerApplicationComponent.builder().appModule(new AppModule(this)).build();
        Injector.INSTANCE.setApplicationComponent(component);
        component.getOAuthService().initializeOAuth();
    }
}
