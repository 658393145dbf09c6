/*
 * Carries the optional HTTP status and the Retry-After seconds, from which the two retry flags are
 * derived.
 */
package de.dravirix.app.model.exceptions;

/**
 * The server could not be reached (httpStatus null) or failed with a server error. A
 * Retry-After header marks the call as worth retrying after that many seconds; a server error
 * without it is not to be retried.
 */
public class ServerConnectionException extends Exception {
    private final Integer httpStatus;
    private final Integer retryAfter;

    public ServerConnectionException(String message, Throwable cause, Integer httpStatus) {
        this(message, cause, httpStatus, null);
    }

    public ServerConnectionException(String message, Throwable cause, Integer httpStatus, Integer retryAfter) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.retryAfter = retryAfter;
    }

    /**
     * With status and wait both null, as after an IOException, neither flag holds. A status of 500
     * alone gives no-retry. Any wait gives do-retry, whatever the status.
     */
    public boolean isHttpNoRetry() {
        return httpStatus != null && retryAfter == null;
    }

    public boolean isErrorDoRetry() {
        return retryAfter != null;
    }

    public int getRetryAfter() {
        return retryAfter == null ? 0 : retryAfter;
    }
}
