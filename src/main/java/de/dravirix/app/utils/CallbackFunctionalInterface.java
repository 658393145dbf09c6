/*
 * Retry callback; ErrorHandler passes true for retry and false for cancel.
 */
package de.dravirix.app.utils;

@FunctionalInterface
public interface CallbackFunctionalInterface {
    void execute(Boolean success);
}
