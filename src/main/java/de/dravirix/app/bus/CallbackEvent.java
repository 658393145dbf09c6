/*
 * Immutable bus event that MainActivity turns into a retry dialog; the two-argument constructor
 * means no Retry-After by passing 0.
 */
package de.dravirix.app.bus;

import de.dravirix.app.model.exceptions.NetworkErrorEnum;
import de.dravirix.app.utils.CallbackFunctionalInterface;

/**
 * A failed server call that the user may retry; retryAfter is in seconds, 0 when not given.
 */
public class CallbackEvent {
    /**
     * ErrorHandler calls it with true on retry and false on cancel.
     */
    private final CallbackFunctionalInterface callback;
    private final NetworkErrorEnum errorKind;
    /**
     * Seconds; MainActivity treats 0 or less as no wait.
     */
    private final int retryAfter;

    public CallbackEvent(CallbackFunctionalInterface callback, NetworkErrorEnum errorKind) {
        this(callback, errorKind, 0);
    }

    public CallbackEvent(CallbackFunctionalInterface callback, NetworkErrorEnum errorKind, int retryAfter) {
        this.callback = callback;
        this.errorKind = errorKind;
        this.retryAfter = retryAfter;
    }

    public CallbackFunctionalInterface getCallback() {
        return callback;
    }

    public NetworkErrorEnum getErrorKind() {
        return errorKind;
    }

    public int getRetryAfter() {
        return retryAfter;
    }
}
