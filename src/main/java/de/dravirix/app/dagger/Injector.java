/*
 * Enum singleton that gives code outside the graph access to it; getApplicationComponent returns
 * null until App.onCreate has called the setter.
 */
package de.dravirix.app.dagger;

/**
 * Holds the application's Dagger graph, set by the Application at start.
 */
public enum Injector {
    INSTANCE;

    private ApplicationComponent applicationComponent;

    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }

    public void setApplicationComponent(ApplicationComponent applicationComponent) {
        this.applicationComponent = applicationComponent;
    }
}
