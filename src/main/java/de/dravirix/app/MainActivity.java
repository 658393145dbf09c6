/*
 * Wires the login screen to the shared services. The buttons call the OAuth service, while the
 * logged-in flag and every bus event are observed on the main thread and drawn into the two text
 * views or into dialogs. All subscriptions go into one CompositeDisposable that onDestroy
 * disposes. The bus and the state service are singletons, so without that they would keep this
 * activity reachable. Results of the OAuth steps come back through onActivityResult, told apart by
 * the two request codes.
 */
package de.dravirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.dravirix.app.bus.CallbackEvent;
import de.dravirix.app.bus.HandleErrorEvent;
import de.dravirix.app.bus.ShowAlertEvent;
import de.dravirix.app.dagger.ApplicationComponent;
import de.dravirix.app.dagger.Injector;
import de.dravirix.app.model.exceptions.ServerConnectionException;
import de.dravirix.app.services.oauth.OAuthServiceOld;
import de.dravirix.app.utils.ErrorHandler;
import de.dravirix.app.utils.Log;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The launcher: logs in and out, and shows what the OAuth service reports to the user.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult tells apart: a login result updates the auth state, a
     * logout result signs out.
     */
    public static final int REQUEST_LOGIN = 8100;
    public static final int REQUEST_LOGOUT = 8111;
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private OAuthServiceOld oAuthService;
    private ErrorHandler errorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ApplicationComponent component = Injector.INSTANCE.getApplicationComponent();
        oAuthService = component.getOAuthService();
        errorHandler = component.getErrorHandler();
        TextView state = findViewById(R.id.text_state);
        TextView message = findViewById(R.id.text_message);
        findViewById(R.id.button_login).setOnClickListener(v -> oAuthService.doLogin(this, false));
        // Each click adds one more subscription, and the logout message is set on the main thread.
        findViewById(R.id.button_logout).setOnClickListener(v -> subscriptions.add(
                oAuthService.doLogout(this, null).observeOn(Log.androidMainScheduler()).subscribe(message::setText)));
        // The state service replays its latest value, so the text is set at once and reads logged
        // out until a login is reported.
        subscriptions.add(component.getStateService().loggedInState().observeOn(Log.androidMainScheduler())
                .subscribe(loggedIn -> state.setText(loggedIn ? R.string.logged_in : R.string.logged_out)));
        subscriptions.add(component.getBus().toObservable().observeOn(Log.androidMainScheduler()).subscribe(this::show));
    }

    private void show(Object event) {
        if (event instanceof ShowAlertEvent) {
            new AlertDialog.Builder(this)
                    .setTitle(String.valueOf(((ShowAlertEvent) event).getData().get("title")))
                    .setMessage(String.valueOf(((ShowAlertEvent) event).getData().get("text")))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (event instanceof HandleErrorEvent) {
            errorHandler.handleError(this, ((HandleErrorEvent) event).getThrowable(), ((HandleErrorEvent) event).getCallback());
        } else if (event instanceof CallbackEvent) {
            CallbackEvent callbackEvent = (CallbackEvent) event;
            // The bus event becomes a connection error without HTTP status, and a retryAfter of 0
            // maps to null so that no wait is shown. ErrorHandler replaces the message with its
            // localized text, so the kind's name never appears.
            errorHandler.handleError(this, new ServerConnectionException(callbackEvent.getErrorKind().name(), null, null,
                    callbackEvent.getRetryAfter() > 0 ? callbackEvent.getRetryAfter() : null), callbackEvent.getCallback());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            oAuthService.doUpdateAuthState(data);
        } else if (requestCode == REQUEST_LOGOUT) {
            oAuthService.signOut(this);
        }
    }

    @Override
    protected void onDestroy() {
        subscriptions.dispose();
        super.onDestroy();
    }
}
