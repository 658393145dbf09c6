/*
 * Extends ServerResponseException, so a handler for that type also catches redirects unless it
 * catches this one first.
 */
package de.dravirix.app.model.exceptions;

import de.dravirix.app.model.Status;

/**
 * The shop answered the call with a redirect.
 */
public class ServerResponseRedirectException extends ServerResponseException {
    public ServerResponseRedirectException(Status status) {
        super(status);
    }
}
