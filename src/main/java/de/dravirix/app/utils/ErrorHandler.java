/*
 * Turns any Throwable into a retry-or-cancel dialog whose texts are looked up by resource name.
 */
package de.dravirix.app.utils;

import android.app.Activity;
import android.app.AlertDialog;

import de.dravirix.app.l10n.L10NService;
import de.dravirix.app.model.exceptions.ServerConnectionException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shows an error as a dialog on the activity; "retry" calls the callback with true, "cancel"
 * with false.
 */
@Singleton
public class ErrorHandler {
    private final L10NService l10NService;

    @Inject
    public ErrorHandler(L10NService l10NService) {
        this.l10NService = l10NService;
    }

    public void handleError(Activity activity, Throwable t, CallbackFunctionalInterface callback) {
        String message = t.getMessage();
        // Connection errors replace the raw message. For example, retryAfter 30 appends the
        // "ux_retry_after" text with {seconds} set to 30, while 0 appends nothing.
        if (t instanceof ServerConnectionException) {
            int retryAfter = ((ServerConnectionException) t).getRetryAfter();
            message = l10NService.getString("ux_networkerror_no_connect_short")
                    + (retryAfter > 0 ? " " + l10NService.getString("ux_retry_after").replace("{seconds}", String.valueOf(retryAfter)) : "");
        }
        // Copied into an effectively final local so that the lambda can capture it.
        String text = message;
        // runOnUiThread lets this be called from any thread, since the dialog is built and shown
        // on the main thread.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(l10NService.getString("ux_servererror_headline_error"))
                .setMessage(text)
                .setPositiveButton(l10NService.getString("ux_retry"), (d, w) -> callback.execute(true))
                .setNegativeButton(l10NService.getString("ux_cancel"), (d, w) -> callback.execute(false))
                .show());
    }
}
