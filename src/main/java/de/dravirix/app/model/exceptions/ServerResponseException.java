/*
 * The exception message is the shop's errorMsg, null when the shop gave none; callers can still
 * read the full status.
 */
package de.dravirix.app.model.exceptions;

import de.dravirix.app.model.Status;

/**
 * The shop answered the call with an error status.
 */
public class ServerResponseException extends Exception {
    private final Status status;

    public ServerResponseException(Status status) {
        super(status.getErrorMsg());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
