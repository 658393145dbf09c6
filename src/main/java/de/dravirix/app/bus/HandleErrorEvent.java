/*
 * Bus event carrying an error and its retry callback. MainActivity passes both unchanged to
 * ErrorHandler, which shows the error and calls the callback with the user's choice.
 */
package de.dravirix.app.bus;

import de.dravirix.app.utils.CallbackFunctionalInterface;

public class HandleErrorEvent {
    private final Throwable throwable;
    private final CallbackFunctionalInterface callback;

    public HandleErrorEvent(Throwable throwable, CallbackFunctionalInterface callback) {
        this.throwable = throwable;
        this.callback = callback;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public CallbackFunctionalInterface getCallback() {
        return callback;
    }
}
