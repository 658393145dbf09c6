/*
 * Runs an OpenID Connect login through AppAuth: it fetches the discovery document, keeps the token
 * state in an AuthStateManager, launches the browser login and logout activities, exchanges
 * authorization codes, refreshes tokens and posts the ID token to the server's OAuth login URL.
 * initializeOAuth must run first, because it creates authStateManager and authService, which most
 * other methods dereference. Its discovery callback builds the authorization request, prepares the
 * Custom Tabs intent and refreshes an existing login. doLogin either refreshes and posts, opens
 * the login page, or fetches the configuration and launches the login in one step; the activity
 * result returns through doUpdateAuthState, which exchanges the code and posts the ID token.
 * Shared state lives in atomic references, the configRequestDone flag, a latch that signals the
 * prepared intent, and a fair semaphore that keeps token refreshes one at a time.
 */
package de.dravirix.app.services.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsIntent;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;

import de.dravirix.app.MainActivity;
import de.dravirix.app.R;
import de.dravirix.app.bus.CallbackEvent;
import de.dravirix.app.bus.CheckSideMenuReloadEvent;
import de.dravirix.app.bus.HandleErrorEvent;
import de.dravirix.app.bus.MenuToggleEvent;
import de.dravirix.app.bus.RunEventsToDoEvent;
import de.dravirix.app.bus.RxBus;
import de.dravirix.app.bus.SequenceUpdateEvent;
import de.dravirix.app.bus.ShowAlertEvent;
import de.dravirix.app.dagger.Injector;
import de.dravirix.app.l10n.L10NService;
import de.dravirix.app.loader.AbstractLoader;
import de.dravirix.app.model.DataResponse;
import de.dravirix.app.model.exceptions.NetworkErrorEnum;
import de.dravirix.app.model.exceptions.ServerConnectionException;
import de.dravirix.app.model.exceptions.ServerResponseException;
import de.dravirix.app.model.exceptions.ServerResponseRedirectException;
import de.dravirix.app.services.ContextService;
import de.dravirix.app.services.LoginService;
import de.dravirix.app.services.StateService;
import de.dravirix.app.services.TimerService;
import de.dravirix.app.services.UserAddressService;
import de.dravirix.app.services.result.ServiceResult;
import de.dravirix.app.utils.CallbackFunctionalInterface;
import de.dravirix.app.utils.CrashlyticsUtils;
import de.dravirix.app.utils.ErrorHandler;
import de.dravirix.app.utils.Log;
import de.dravirix.app.utils.NetworkUtils;
import de.dravirix.app.utils.StringUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONObject;

/**
 * Singleton whose collaborators arrive by field injection after the empty constructor runs, so no
 * injected field may be used before injection completes. The mutable state below is shared between
 * the io threads that run the flowables and the main thread that receives their results.
 */
@Deprecated
@Singleton
public class OAuthServiceOld {

    public static final boolean DEBUG_OAUTH = false;
    public static final boolean DEBUG_VERBOSE = false;
    private static final String TAG = "OAuthService";
    /**
     * Requested scopes. They are stored on configuration in initializeOAuth and read back from
     * there in createAuthRequest.
     */
    private static final String SCOPE = "openid email profile";
    /**
     * Client name read from contextService in initializeOAuth. It is held in an atomic reference
     * because request builders on background threads read it.
     */
    private final AtomicReference<String> clientId = new AtomicReference<>();
    /**
     * Current authorization request. createAuthRequest sets it, recreateAuthorizationService
     * clears it, and warmUpBrowser, openOAuthLoginPage and getConfigAndStartLoginActivity read it.
     */
    private final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    /**
     * Custom Tabs intent for the login page, built either by warmUpBrowser or inline in
     * getConfigAndStartLoginActivity, and reset to null whenever authService is recreated.
     */
    private final AtomicReference<CustomTabsIntent> authIntent = new AtomicReference<>();
    private final AtomicReference<JSONObject> userInfoJson = new AtomicReference<>();
    @Inject
    RxBus bus;
    @Inject
    @Named("appLanguage")
    String appLanguage;
    @Inject
    NetworkUtils networkUtils;
    @Inject
    ContextService contextService;
    @Inject
    TimerService timerService;
    @Inject
    Context appContext;
    /**
     * Subscription of the discovery fetch started by initializeOAuth. It is disposed before each
     * new fetch, so repeated retries do not pile up subscriptions.
     */
    Disposable disposable;
    @Inject
    L10NService l10NService;
    @Inject
    StateService stateService;
    /**
     * Created anew by each doLogout. signOut pushes the server's logout message into it, and it
     * stays null until the first doLogout.
     */
    Subject<String> logOutEmitterSubject;
    private AuthorizationService authService;
    private AuthStateManager authStateManager;
    /**
     * Lets AppAuth open the pages in any installed browser, not only in browsers that support
     * Custom Tabs.
     */
    private BrowserMatcher browserMatcher = AnyBrowserMatcher.INSTANCE;
    private Configuration configuration;
    /**
     * Counted down once warmUpBrowser has built authIntent or has failed. openOAuthLoginPage
     * blocks on it, and each warmUpBrowser call swaps in a fresh latch with count 1, so a waiter
     * sees the newest build.
     */
    private CountDownLatch authIntentLatch = new CountDownLatch(1);
    private volatile Object syncRefresh = new Object();
    /**
     * Set through setContentComponentLoginPostInterface and reset to null after every server login
     * post, on failure and on a failed code exchange.
     */
    private String contentComponentLoginPost = null;
    /**
     * A logout URL handed to doLogout, consumed and reset by the next signOut.
     */
    private String logOutUrl = null;
    /**
     * Actions queued by refreshTokenAndSend2MoaLogin(Action). They run once after the next server
     * login post emits and are then cleared.
     */
    private List<Action> userSessionAccessTokenPostActions = Collections.synchronizedList(new ArrayList<Action>());
    /**
     * Counts failed discovery fetches. It is only written to the log, so retries continue without
     * a limit.
     */
    private int loadConfigRetryCounter = 0;
    /**
     * Becomes true after the first successful discovery fetch. refreshTokenIfNeeded restarts
     * initializeOAuth only while it is still false.
     */
    private boolean hasConfig = false;
    private CrashlyticsUtils crashlyticsUtils = null;
    /**
     * The login chain started by doAuth2. Each doAuth2 call disposes the previous one before
     * starting another.
     */
    Disposable authDisposable = null;
    /**
     * True once an authorization request exists for a fetched configuration. It gates doAuth2,
     * getAccessToken and refreshTokenAndSend2MoaLogin, and a failed login launch resets it, so the
     * next doAuth2 fetches the configuration again.
     */
    private boolean configRequestDone = false;
    /**
     * Sent to the server as webshopRequired with the next ID token post, and reset to false after
     * a post that returns an OK DataResponse.
     */
    private boolean isWebshopRequired = false;
    private boolean showLoginToast = false;
    /**
     * Last email read from an ID token. getEmail reuses it as the login hint once the current
     * state no longer holds an ID token.
     */
    String oldHint = null;
    /**
     * One fair permit serialises token refreshes. Whoever acquires it in refreshTokenIfNeeded must
     * release it. That happens right after the token response when refreshAccessTokenOnly is
     * true. Otherwise it happens after the server post in sendUserSessionAccessToken, or in a
     * doOnError of the calling chain.
     */
    private final Semaphore refreshSemaphore = new Semaphore(1, true);
    /**
     * Last user-facing error text: a localized message after a failed code exchange, or the
     * server's status message after a post that was not OK. getMoaErrorMsg exposes it.
     */
    String moaErrorMsg = null;

    @Inject
    public OAuthServiceOld() {
    }

    /**
     * Aborts before touching any state when the keycloakDiscoveryUrl entry is not a valid URL. In
     * that case authStateManager and authService stay unset, and callers that dereference them
     * fail. The URL that is actually fetched comes from getOAuthDiscoveryUrl instead.
     */
    public void initializeOAuth(){
        try {
            String discoveryUrl = contextService.getUrl("keycloakDiscoveryUrl");
            if (!AbstractLoader.isValidUrl(discoveryUrl)) {
                Log.w(TAG, "No OAuth discovery url !!!!");
                return;
            }
            clientId.set(contextService.getOAuthClientName());
            configuration = Configuration.getInstance(getOAuthDiscoveryURI(), "");
            configuration.setScope(SCOPE);
            authStateManager = AuthStateManager.getInstance(appContext);
            // The configuration stored in the persisted state is loaded into configuration first,
            // so the later updateConfig call on the fetched document can report through its
            // boolean result whether anything changed.
            AuthorizationServiceConfiguration authorizationServiceConfiguration = authStateManager.getCurrent().getAuthorizationServiceConfiguration();
            if (authorizationServiceConfiguration != null) {
                configuration.updateConfig(authorizationServiceConfiguration);
            }
            configuration.setClientId(clientId.get());
            // Fixed redirect for the login result. The end-session redirect appends a path to the
            // same scheme and host, so both results come back to this app.
            String redirectUri = "appauth.shop.example://oauth2redirect";
            String endSessionRedirectUri = redirectUri + "/appEndSession";
            try {
                configuration.setRedirectUri(Uri.parse(redirectUri));
                configuration.setEndSessionRedirectUri(Uri.parse(endSessionRedirectUri));
            } catch (Exception ex) {
                Log.e(TAG, "set scheme '" + redirectUri + "'", ex);
            }
            // Gives the new configuration a fresh AuthorizationService and drops the cached
            // request and intent; both are rebuilt after the discovery result arrives.
            recreateAuthorizationService();
            if (disposable != null) {
                disposable.dispose();
            }
            // fetchFromUrl only starts AppAuth's asynchronous fetch and returns, so this flowable
            // completes right away; the result arrives later in
            // handleConfigurationRetrievalResult. An exception while starting the fetch is logged
            // but still lets the flowable complete.
            disposable = Flowable.create(e -> {
                if (e.isCancelled()) {
                    return;
                }
                try {
                    AuthorizationServiceConfiguration.fetchFromUrl(
                            getOAuthDiscoveryURI(),
                            this::handleConfigurationRetrievalResult,
                            DefaultConnectionBuilder.INSTANCE);
                } catch (Exception ex) {
                    Log.e(TAG, "AuthorizationServiceConfiguration", ex);
                    log2CrashlyticsException("initializeOAuth.ASC", ex);
                }
                e.onNext("any obj");
                e.onComplete();
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Log.androidMainScheduler())
                    .subscribe(
                            o -> {
                            },
                            t -> {
                                Log.e(TAG, "error get config", t);
                            });
        } catch (Exception e) {
            Log.e(TAG, "GetConfiguration", e);
        }
    }

    /**
     * Disposes the old service before replacing it, and clears authRequest and authIntent, because
     * both were built for the old service and configuration.
     */
    private void recreateAuthorizationService() {
        if (authService != null) {
            authService.dispose();
        }
        authService = createAuthorizationService();
        authRequest.set(null);
        authIntent.set(null);
    }

    private AuthorizationService createAuthorizationService() {
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(browserMatcher);
        builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);

        return new AuthorizationService(appContext, builder.build());
    }

    private Uri getOAuthDiscoveryURI() {
        return Uri.parse(contextService.getOAuthDiscoveryUrl());
    }

    /**
     * A failed fetch schedules initializeOAuth again after four seconds, on the main scheduler,
     * with no upper limit. Each retry rebuilds the configuration and the service.
     */
    private void handleConfigurationRetrievalResult(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        if (config == null || ex != null) {
            loadConfigRetryCounter++;
            Log.e(TAG, "Failed to retrieve oAuth configuration, retry in 4sec, counter :" + loadConfigRetryCounter + ", configUrl:" + contextService.getOAuthDiscoveryUrl(), ex);
            Flowable.timer(4L, TimeUnit.SECONDS).observeOn(Log.androidMainScheduler()).subscribe(o -> {
                initializeOAuth();
            }, t -> {
                Log.e(TAG, "Reinit oAuth", t);
            });
            return;
        }
        hasConfig = true;
        AuthState current = authStateManager.getCurrent();
        // The stored state is kept only if the fetched configuration matches the one already
        // stored and a refresh token exists. For example, after an app restart with an unchanged
        // discovery document the user stays logged in. If an endpoint changed or no refresh token
        // is present, the state is replaced on an io thread by an empty one for the new
        // configuration, which drops all tokens.
        if (!configuration.updateConfig(config) && current != null && current.getAuthorizationServiceConfiguration() != null
                && !StringUtil.isEmpty(authStateManager.getCurrent().getRefreshToken())) {
            // existing configuration and refresh token are still usable
            initializeAuthRequest();
        } else {
            doItInBackground(() -> {
                        authStateManager.replace(new AuthState(config));
                        initializeAuthRequest();
                    }
            );
        }
    }

    /**
     * Runs the action on an io thread. An exception from it only reaches the error log, and the
     * flowable emits no items.
     */
    private void doItInBackground(Action action) {
        Flowable.create(e -> {
            if (e.isCancelled()) {
                return;
            }
            action.run();
            e.onComplete();
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(Log.androidMainScheduler())
                .subscribe(
                        o -> {
                        },
                        t -> {
                            Log.e(TAG, "error background", t);
                        });
    }

    /**
     * A failed createAuthRequest is only logged. warmUpBrowser then fails inside its own flowable,
     * and its error handler still releases the latch. configRequestDone is set either way.
     */
    private void initializeAuthRequest() {
        try {
            createAuthRequest(getEmail());
        } catch (Exception e) {
            Log.e(TAG, "Create Auth Request", e);
        }
        warmUpBrowser();
        configRequestDone = true;
        // An authorized state is refreshed at startup unless the CDN is enabled. If the refresh
        // request cannot be built, the state is cleared and the refresh tried once more; a second
        // failure clears it again and is only logged.
        if (authStateManager.getCurrent().isAuthorized() && contextService.isNotCdnEnabled()) {
            try {
                refreshAccessToken();
            } catch (Exception e) {
                log2CrashlyticsException("init refreshAccessToken", e);
                clearState();
                try {
                    refreshAccessToken();
                } catch (Exception ee) {
                    log2CrashlyticsException("init refreshAccessToken 2, clear didn't work", e);
                    clearState();
                }
            }
        }
    }

    /**
     * Starts the LoginService timer only when the CDN is not enabled, forwarding updateState. Any
     * exception here is logged and does not reach the server post that called it.
     */
    private void startTimerLoginService(boolean updateState) {
        try {
            if (contextService.isNotCdnEnabled()) {
                LoginService loginService = Injector.INSTANCE.getApplicationComponent().getLoginService();
                timerService.startTimer(updateState, loginService, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "startTimerLoginService", e);
        }
    }

    /**
     * Needs a discovery configuration in the current state; without one the AppAuth builder
     * throws, which is why the method declares Exception. The UI locale comes from appLanguage,
     * and a login hint is added only when hintValue is non-empty, for example the email returned
     * by getEmail.
     */
    private void createAuthRequest(String hintValue) throws Exception {
        AuthorizationRequest.Builder authRequestBuilder =
                new AuthorizationRequest.Builder(
                        authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                        clientId.get(),
                        ResponseTypeValues.CODE,
                        configuration.getRedirectUri())
                        .setUiLocales(appLanguage)
                        .setScope(configuration.getScope());

        if (StringUtil.isNotEmpty(hintValue)) {
            authRequestBuilder.setLoginHint(hintValue);
        }
        authRequest.set(authRequestBuilder.build());
    }

    /**
     * The fresh latch is installed before the background build starts, so openOAuthLoginPage waits
     * for this build and not an older one. Passing the request URI to the Custom Tabs builder lets
     * the browser prepare that page in advance.
     */
    private void warmUpBrowser() {
        authIntentLatch = new CountDownLatch(1);

        Flowable.create(
                e -> {
                    if (e.isCancelled()) {
                        return;
                    }

                    CustomTabsIntent.Builder intentBuilder =
                            authService.createCustomTabsIntentBuilder(authRequest.get().toUri());
                    intentBuilder.setToolbarColor(getColorCompat(R.color.colorPrimary));

                    authIntent.set(intentBuilder.build());
                    authIntentLatch.countDown();
                    e.onNext("next obj");
                    e.onComplete();
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(Log.androidMainScheduler())
                .subscribe(
                        o -> {
                        },
                        t -> {
                            // The latch is also counted down on failure, so a waiting
                            // openOAuthLoginPage goes on and then fails on its own launch attempt
                            // instead of blocking for good.
                            authIntentLatch.countDown();
                            Log.e(TAG, "error warmUpBrowser", t);
                        }
                );
    }

    /**
     * Builds the request from the stored refresh token, and throws when the state cannot supply
     * one; initializeAuthRequest catches that. This path does not take refreshSemaphore.
     */
    private void refreshAccessToken() {
        performTokenRequest(authStateManager.getCurrent().createTokenRefreshRequest(), this::handleAccessTokenResponse);
    }

    /**
     * The state is updated with errors too, so AppAuth records a failed refresh. Only a successful
     * response with an ID token, and only when the CDN is not enabled, leads to a server post with
     * the timer enabled and no semaphore release.
     */
    private void handleAccessTokenResponse(TokenResponse response, AuthorizationException ex) {

        authStateManager.updateAfterTokenResponse(response, ex);
        if (ex == null && response != null) {
            if (StringUtil.isNotEmpty(response.idToken) && contextService.isNotCdnEnabled()) {
                sendOAuthResultToServer(false, true, false, response.idToken);
            }
        }
    }


    /**
     * Context.getColor exists from API 23 on. Older devices use Resources.getColor without a
     * theme.
     */
    private int getColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return appContext.getColor(color);
        } else {
            return appContext.getResources().getColor(color);
        }
    }

    /**
     * Returns a hot flowable. Only messages that signOut pushes after subscription arrive, and
     * with LATEST a slow subscriber sees just the newest one. A later doLogout replaces the
     * subject, so an earlier caller's flowable receives nothing more.
     */
    public Flowable<String> doLogout(Activity activity, String logoutUrl) {
        logOutUrl = (StringUtil.isNotEmpty(logoutUrl) ? logoutUrl : contextService.getUrl("userLogout"));
        userInfoJson.set(null);
        logOutEmitterSubject = PublishSubject.<String>create().toSerialized();
        Flowable<String> flowLogOut = logOutEmitterSubject.toFlowable(BackpressureStrategy.LATEST);
        endSession(activity);
        return flowLogOut;
    }

    /**
     * Runs on an io thread. The local tokens are dropped and the request rebuilt without a login
     * hint before the logout URL is posted. The activity parameter is not read, which is why
     * signOut(null) is a valid call.
     */
    public void signOut(Activity activity) {
        // Discard the authorization and token state, but retain the configuration and
        // dynamic client registration (if applicable), to save from retrieving them again.
        Flowable.create(e -> {
            if (e.isCancelled()) {
                return;
            }
            clearState();
            try {
                createAuthRequest(null);
            } catch (Exception ex) {
                Log.e(TAG, "CreateAuthRequest", ex);
            }
            // A URL given to doLogout wins; it is used once.
            logOutUrl = (StringUtil.isNotEmpty(logOutUrl) ? logOutUrl : contextService.getUrl("userLogout"));
            if (StringUtil.isNotEmpty(logOutUrl)) {
                LoginService loginService = Injector.INSTANCE.getApplicationComponent().getLoginService();
                loginService.doPostUserData(logOutUrl, null).subscribe(result -> {
                    String logoutMsgShort = (StringUtil.isNotEmpty(result.getMsg()) ? result.getMsg() : "");
                    // Only an OK result clears the stored password, offline tickets and addresses
                    // and marks the user logged out. A failed result still forwards its message to
                    // the logout subscriber.
                    if (result != null && result.getCode() == ServiceResult.CODE_OK) {
                        loginService.unsubscribeTimer();
                        loginService.resetPasswordFromDBandClearOfflineTickets();
                        UserAddressService userAddressService = Injector.INSTANCE.getApplicationComponent().getUserAddressService();
                        userAddressService.clearInAppNvigationAddresses();
                        userAddressService.resetAddress();
                        stateService.updateLoggedInState(false);
                    }
                    // The subject is null when no doLogout has run, as with signOut calls after a
                    // failed refresh or code exchange.
                    if (logOutEmitterSubject != null) {
                        logOutEmitterSubject.onNext(logoutMsgShort);
                    }
                }, err -> {
                    authIntentLatch.countDown();
                    Log.e(TAG, "signOut error", err);
                    bus.post(new HandleErrorEvent(err, (b) -> Log.d(TAG, "signOut: HandleError, success:" + String.valueOf(b))));
                });
            }
            logOutUrl = null;
            e.onComplete();
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(Log.androidMainScheduler())
                .subscribe(o -> {
                }, t -> {
                    authIntentLatch.countDown();
                    Log.e(TAG, "signOut error", t);
                });
    }

    /**
     * Keeps the discovery configuration and any dynamic registration response but drops all
     * tokens, so isAuthorized turns false without another discovery fetch. A failure, such as an
     * unset authStateManager, is only sent to the crash log.
     */
    public void clearState() {
        try {
            AuthState currentState = authStateManager.getCurrent();
            AuthState clearedState =
                    new AuthState(currentState.getAuthorizationServiceConfiguration());
            if (currentState.getLastRegistrationResponse() != null) {
                clearedState.update(currentState.getLastRegistrationResponse());
            } else {
                clearedState.update(null);
            }
            authStateManager.replace(clearedState);
        } catch (Exception e) {
            log2CrashlyticsException("clear state", e);
        }
    }


    /**
     * Starts the browser logout only when the state holds a configuration, an ID token for the
     * hint and an end-session endpoint. In every other case nothing is launched and the caller's
     * flowable gets nothing from this step.
     */
    private void endSession(Activity activity) {

        if (authStateManager.getCurrent() != null) {
            AuthState currentState = authStateManager.getCurrent();
            boolean hasConfiguration = true;
            AuthorizationServiceConfiguration config = currentState.getAuthorizationServiceConfiguration();
            if (config == null || currentState.getAuthorizationServiceConfiguration() == null
                    || StringUtil.isEmpty(authStateManager.getCurrent().getIdToken())
                    || config.endSessionEndpoint == null) {
                hasConfiguration = false;
            }
            // without an end session endpoint no browser logout is started

            if (hasConfiguration) {
                try {
                    EndSessionRequest request = new EndSessionRequest.Builder(config)
                            .setIdTokenHint(currentState.getIdToken())
                            .setPostLogoutRedirectUri(configuration.getEndSessionRedirectUri())
                            .build();
                    // The request code identifies the end-session result in the activity.
                    activity.startActivityForResult(
                            authService.getEndSessionRequestIntent(request),
                            MainActivity.REQUEST_LOGOUT);
                } catch (Exception e) {
                    Log.e(TAG, "endSession", e);
                }
            }

        }
    }


    /**
     * The login timer is stopped before authentication starts. The webshop flag is stored for the
     * ID token post that follows a successful login.
     */
    public void doLogin(Activity activity, boolean isWebshopRequired) {
        this.isWebshopRequired = isWebshopRequired;
        LoginService loginService = Injector.INSTANCE.getApplicationComponent().getLoginService();
        loginService.stopTimer();
        doAuth2(activity);
    }

    /**
     * Three cases. With a finished configuration and an authorized state, the token is refreshed
     * and the ID token posted. With a configuration but no authorization, the prepared login page
     * opens. Without a configuration, discovery and login launch run together in
     * getConfigAndStartLoginActivity.
     */
    private void doAuth2(Activity activity) {
        if (authDisposable != null && !authDisposable.isDisposed()) {
            authDisposable.dispose();
        }
        if (configRequestDone && contextService.hasOAuthLogin() && authStateManager != null && authStateManager.getCurrent() != null) {
            // already have config and isAuthorized, send to server
            if (authStateManager.getCurrent().isAuthorized()) {
                // releaseSemaphore true pairs with refreshAccessTokenOnly false, so a permit
                // taken by the refresh is held until the post ends.
                authDisposable = refreshTokenIfNeeded(false, true).flatMap(accessToken -> {
                            showLoginToast = false;
                            return sendUserSessionAccessToken(true, false, false, authStateManager.getCurrent().getIdToken());
                        }
                ).map(in -> {
                    // Posted once for each post result, after the server has taken the ID token.
                    bus.post(new RunEventsToDoEvent());
                    return in;
                }).doOnError(t -> {
                    try {
                        refreshSemaphore.release();
                    } catch (Exception e) {
                        Log.e(TAG, "refreshSemaphore.release 4", e);
                    }
                    Log.w(TAG, "refreshTokenIfNeeded onError", t);
                    // The side menu is closed after any refresh or post error. Before that, this
                    // doOnError hands back the permit held since refreshTokenIfNeeded(false, ...),
                    // because neither the refresh error path nor sendUserSessionAccessToken
                    // releases it when refreshAccessTokenOnly is false.
                    bus.post(new MenuToggleEvent(MenuToggleEvent.MenuDisplayState.Closed));
                }).subscribeOn(Schedulers.io()).subscribe(
                        o -> {
                        }, t -> {
                            // Errors are shown through the ErrorHandler only when an activity was
                            // passed; otherwise the doOnError log entry is all that remains.
                            if (activity != null) {
                                ErrorHandler errorHandler = Injector.INSTANCE.getApplicationComponent().getErrorHandler();
                                if (errorHandler != null) {
                                    errorHandler.handleError(activity, t, b -> {
                                    });
                                } else {
                                    Log.e(TAG, "oAuth2 : Inject error Handler");
                                }
                            }
                        });
            } else {
                openOAuthLoginPage(activity);
            }

        } else {
            // A ConfigurationException, raised when no discovery URL exists, is only logged. Any
            // other failure is wrapped as a ServerConnectionException, and when the user picks
            // retry in the handler (b is true) the whole doAuth2 runs again.
            authDisposable = getConfigAndStartLoginActivity(activity).subscribeOn(Schedulers.io()).observeOn(Log.androidMainScheduler())
                    .subscribe(
                            serviceConfiguration -> {
                            },
                            t -> {
                                Log.e(TAG, "error get config", t);
                                if (t instanceof ConfigurationException) {
                                    Log.w(TAG, "Configuration exception " + t.getMessage());
                                } else {
                                    ErrorHandler errorHandler = Injector.INSTANCE.getApplicationComponent().getErrorHandler();
                                    if (errorHandler != null) {
                                        errorHandler.handleError(activity, new ServerConnectionException("dummy", t, null), b -> {
                                            if (b) {
                                                doAuth2(activity);
                                            }
                                        });
                                    } else {
                                        Log.e(TAG, "oAuth2 : Inject error Handler");
                                    }
                                }
                            });
        }
    }

    /**
     * Waits on an io thread for warmUpBrowser's latch before launching. If the latch was released
     * by a failure, authIntent may be null or outdated, and a failed launch resets
     * configRequestDone so the next doAuth2 goes through discovery again.
     */
    private void openOAuthLoginPage(Activity activity) {
        authDisposable = Flowable.create(e -> {
            if (e.isCancelled()) {
                return;
            }
            try {
                authIntentLatch.await();
            } catch (Exception ex) {
                Log.w(TAG, "Interrupted while waiting for auth intent");
            }
            try {
                // The request code identifies the login result in the activity.
                activity.startActivityForResult(
                        authService.getAuthorizationRequestIntent(authRequest.get(), authIntent.get()),
                        MainActivity.REQUEST_LOGIN
                );
            } catch (Exception ex) {
                Log.e(TAG, "start oAuth", ex);
                configRequestDone = false;
            }
            e.onNext("next obj");
            e.onComplete();
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io()).observeOn(Log.androidMainScheduler()).
                subscribe(
                        in -> {
                        }, t -> {
                            Log.e(TAG, "error doAuth", t);
                            configRequestDone = false;
                        }
                );
    }

    /**
     * Without a discovery URL it fails at once with ConfigurationException and makes no network
     * call. Otherwise it recreates the service, fetches discovery, and builds and launches the
     * login intent directly in the callback without using the latch. It emits the configuration
     * only after the activity has been started.
     */
    private Flowable<Configuration> getConfigAndStartLoginActivity(Activity activity) {
        if (StringUtil.isEmpty(contextService.getOAuthDiscoveryUrl())) {
            return Flowable.error(new ConfigurationException("No Configuration"));
        }
        return Flowable.create(subscriber -> {
            if (subscriber.isCancelled()) {
                return;
            }
            recreateAuthorizationService();
            AuthorizationServiceConfiguration.fetchFromUrl(
                    getOAuthDiscoveryURI(),
                    new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                        @Override
                        public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration config, AuthorizationException ex) {
                            if (config == null) {
                                Log.e(TAG, "Failed to retrieve oAuth discovery document", ex);
                                subscriber.onError(ex);
                                subscriber.onComplete();
                                return;
                            }
                            // The inverse of the keep test in handleConfigurationRetrievalResult:
                            // the state is replaced when the configuration changed, or when it has
                            // no stored configuration or no refresh token. An unchanged
                            // configuration with a refresh token keeps the stored tokens.
                            if (configuration.updateConfig(config) || authStateManager.getCurrent() == null || authStateManager.getCurrent().getAuthorizationServiceConfiguration() == null || StringUtil.isEmpty(authStateManager.getCurrent().getRefreshToken())) {
                                authStateManager.replace(new AuthState(config));
                            }
                            try {
                                // No login hint is set here, unlike initializeAuthRequest, which
                                // passes getEmail.
                                createAuthRequest(null);
                            } catch (Exception e) {
                                Log.e(TAG, "Create Auth request", e);
                                subscriber.onError(e);
                                subscriber.onComplete();
                                return;
                            }
                            configRequestDone = true;
                            try {
                                CustomTabsIntent.Builder intentBuilder =
                                        authService.createCustomTabsIntentBuilder(authRequest.get().toUri());
                                intentBuilder.setToolbarColor(getColorCompat(R.color.colorPrimary));
                                authIntent.set(intentBuilder.build());
                                Intent intent = authService.getAuthorizationRequestIntent(authRequest.get(), authIntent.get());
                                activity.startActivityForResult(intent, MainActivity.REQUEST_LOGIN);
                            } catch (Exception ex2) {
                                Log.e(TAG, "start oAuth", ex2);
                                subscriber.onError(ex2);
                                subscriber.onComplete();
                                return;
                            }
                            subscriber.onNext(configuration);
                            subscriber.onComplete();
                        }
                    },
                    DefaultConnectionBuilder.INSTANCE);
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Handles the result intent of the REQUEST_LOGIN activity on an io thread. A null intent is
     * ignored. An error resets the state to the current configuration without tokens, and a
     * response with an authorization code leads to the code exchange.
     */
    public void doUpdateAuthState(Intent intent) {
        if (intent == null) {
            return;
        }
        Flowable.create(e -> {
            if (e.isCancelled()) {
                return;
            }
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            if (authStateManager != null && authStateManager.getCurrent() != null) {
                authStateManager.getCurrent().update(response, ex);
            }
            if (ex != null) {
                if (authStateManager != null) {
                    authStateManager.replace(new AuthState(authStateManager.getCurrent().getAuthorizationServiceConfiguration()));
                } else {
                    authStateManager.updateAfterAuthorization(response, ex);
                }
            }
            if (ex == null && response != null && response.authorizationCode != null) {
                authStateManager.updateAfterAuthorization(response, ex);
                // Marks the login as user-driven. Every failure path and a successful server post
                // clear the flag again.
                showLoginToast = true;
                exchangeAuthorizationCode(response);
            } else if (ex != null) {
                log2CrashlyticsException("doUpdateAuthState", ex);
            }
            e.onNext("updateState");
            e.onComplete();
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(Log.androidMainScheduler()).subscribe(
                o -> {
                }, t -> {
                    Log.e(TAG, "updateState", t);
                });
    }

    /**
     * AppAuth builds the exchange request from the response, which carries the code and the
     * original request's code verifier. The result arrives in handleCodeExchangeResponse.
     */
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                this::handleCodeExchangeResponse);
    }

    /**
     * When the state cannot build client authentication for its registration, no request is sent
     * and the callback is never called, so a chain waiting on it gets no result.
     */
    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = authStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.e(TAG, "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            return;
        }

        authService.performTokenRequest(
                request,
                clientAuthentication,
                callback);

    }

    /**
     * Checks only that an access token is stored, not whether it has expired. Like most methods
     * here, it assumes initializeOAuth has already set authStateManager.
     */
    public boolean hasToken() {
        if (authStateManager.getCurrent() == null) {
            return false;
        }
        return StringUtil.isNotEmpty(authStateManager.getCurrent().getAccessToken());

    }

    /**
     * The state is updated with the result before it is judged. On failure, the alert text depends
     * on connectivity: no network gives the connection message, otherwise the expired-token
     * message. signOut(null) then drops the state and posts the logout URL.
     */
    private void handleCodeExchangeResponse(TokenResponse tokenResponse, AuthorizationException authException) {

        authStateManager.updateAfterTokenResponse(tokenResponse, authException);
        if (authException != null) {
            log2CrashlyticsException("handleCodeExchangeResponse", authException);
        }
        if (!authStateManager.getCurrent().isAuthorized() || authException != null) {
            showLoginToast = false;
            String message = "Authorization Code exchange failed :" + (authException != null ? authException.error : "");
            Log.w(TAG, message);
            if (!networkUtils.isNetworkConnected()) {
                moaErrorMsg = l10NService.getString("ux_networkerror_no_connect_short");
            } else {
                moaErrorMsg = l10NService.getString("ux_oauth_expired_token_error");
            }
            if (contentComponentLoginPost != null) {
                contentComponentLoginPost = null;
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("title", l10NService.getString("ux_servererror_headline_error"));
            data.put("text", moaErrorMsg);
            bus.post(new ShowAlertEvent(data, true));
            signOut(null);

        } else {
            // Success, register the id token at the server
            if (authStateManager.getCurrent().isAuthorized()) {
                // No refresh permit is held on this path, so the post is sent with
                // releaseSemaphore false.
                sendOAuthResultToServer(false, true, false, tokenResponse.idToken);
            }
        }
    }

    /**
     * Does nothing when no OAuth login URL is configured. Both callers here pass releaseSemaphore
     * false. The retry callback repeats the call with the same arguments when the user accepts.
     */
    private void sendOAuthResultToServer(boolean releaseSemaphore, boolean withTimer, boolean loginNow, String idToken) {
        if (StringUtil.isNotEmpty(contextService.getOAuthLoginUrl())) {
            Flowable.create(e -> {
                if (e.isCancelled()) {
                    return;
                }
                sendUserSessionAccessToken(releaseSemaphore, withTimer, loginNow, idToken).subscribe(
                        o2 -> {
                            e.onComplete();
                        }, ex -> {
                            showLoginToast = false;
                            // A redirect error is only logged, but it still falls through to the
                            // logged-out update below.
                            if (ex instanceof ServerResponseRedirectException) {
                                Log.w(TAG, "ServerResponseRedirectException ignore :", ex);
                            } else {
                                Log.e(TAG, "sendOAuthResultToServer.UserSessionAccessToken", ex);
                                if (ex instanceof ServerConnectionException) {
                                    ServerConnectionException se = (ServerConnectionException) ex;
                                    CallbackFunctionalInterface retryCallback = new CallbackFunctionalInterface() {
                                        @Override
                                        public void execute(Boolean success) {
                                            if (success) {
                                                sendOAuthResultToServer(releaseSemaphore, withTimer, loginNow, idToken);
                                            }
                                        }
                                    };
                                    // The retry kind comes from the error: no network gives
                                    // NO_NETWORK_RETRY, an HTTP no-retry status gives NO_RETRY, a
                                    // retryable error gives RETRY with its retry-after value, and
                                    // anything else gives UNKOWN_RETRY. This branch returns early
                                    // and leaves the logged-in state unchanged.
                                    if (!networkUtils.isNetworkConnected()) {
                                        bus.post(new CallbackEvent(retryCallback, NetworkErrorEnum.NO_NETWORK_RETRY));
                                    } else {
                                        if (se.isHttpNoRetry()) {
                                            bus.post(new CallbackEvent(retryCallback, NetworkErrorEnum.NO_RETRY));
                                        } else if (se.isErrorDoRetry()) {
                                            bus.post(new CallbackEvent(retryCallback, NetworkErrorEnum.RETRY, se.getRetryAfter()));
                                        } else {
                                            bus.post(new CallbackEvent(retryCallback, NetworkErrorEnum.UNKOWN_RETRY));
                                        }
                                    }
                                    e.onComplete();
                                    return;
                                } else if (ex instanceof ServerResponseException) {
                                    bus.post(new MenuToggleEvent(MenuToggleEvent.MenuDisplayState.Closed));
                                    bus.post(new HandleErrorEvent(ex, (b) -> Log.d(TAG, "sendOAuthResultToServer: HandleError, success:" + String.valueOf(b))));
                                }
                            }
                            // Reached by every error except a ServerConnectionException.
                            stateService.updateLoggedInState(false);
                            if (contentComponentLoginPost != null) {
                                contentComponentLoginPost = null;
                            }
                            e.onComplete();
                        });
            }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(Log.androidMainScheduler())
                    .subscribe(o -> {
                    }, t -> {
                        Log.e(TAG, "sendOAuthResultToServer: 2", t);
                    });
        }
    }

    public String getMoaErrorMsg() {
        return moaErrorMsg;
    }

    /**
     * Posts the ID token to the OAuth login URL. An empty token skips the request, sets the
     * logged-out state, releases as a post would and emits "". releaseSemaphore should be true
     * only when the caller holds the refresh permit.
     */
    Flowable<Object> sendUserSessionAccessToken(boolean releaseSemaphore, boolean withTimer, boolean loginNow, String idToken) {
        if (StringUtil.isEmpty(idToken)) {
            stateService.updateLoggedInState(false);
            if (releaseSemaphore) {
                try {
                    refreshSemaphore.release();
                } catch (Exception e) {
                    Log.e(TAG, "refreshSemaphore.release 1", e);
                }
            }
            return Flowable.just("");
        }
        // Both keys are always sent; webshopRequired carries the current flag as a boolean.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("idToken", idToken);
        if (isWebshopRequired) {
            arguments.put("webshopRequired", true);
        } else {
            arguments.put("webshopRequired", false);
        }

        // The steps below run on the main scheduler for each emitted result. A result that is not
        // a DataResponse leaves the login state unchanged but still releases the permit, runs the
        // queued actions and clears contentComponentLoginPost.
        return Injector.INSTANCE.getApplicationComponent().getDataLoader().postDataToServer(contextService.getOAuthLoginUrl(), arguments)
                .subscribeOn(Schedulers.io()).observeOn(Log.androidMainScheduler())
                .doOnNext(res -> {
                    if (res instanceof DataResponse) {
                        DataResponse dr = (DataResponse) res;
                        if (dr.isOk()) {
                            stateService.updateLoggedInState(true);
                            isWebshopRequired = false;
                            if (withTimer && contextService.isNotCdnEnabled()) {
                                startTimerLoginService(loginNow);
                            }
                            if (showLoginToast) {
                                showLoginToast = false;
                            }
                            bus.post(new SequenceUpdateEvent());

                        } else {
                            // A result that is not OK stores the server's message but does not
                            // change the logged-in state or the webshop flag.
                            moaErrorMsg = dr.getStatus().getErrorMsg();
                        }
                    }
                    if (releaseSemaphore) {
                        try {
                            refreshSemaphore.release();
                        } catch (Exception e) {
                            Log.e(TAG, "refreshSemaphore.release 1", e);
                        }
                    }
                    bus.post(new CheckSideMenuReloadEvent());
                    // Queued actions run after every post result, OK or not, and a failing action
                    // is only logged, so the others still run. The list is then cleared, and an
                    // action runs only once.
                    if (userSessionAccessTokenPostActions.size() > 0) {
                        for (Action a : userSessionAccessTokenPostActions) {
                            try {
                                a.run();
                            } catch (Exception e) {
                                Log.e(TAG, "Execute postAction", e);
                            }
                        }
                        userSessionAccessTokenPostActions.clear();
                    }
                    if (contentComponentLoginPost != null) {
                        contentComponentLoginPost = null;
                    }
                })
                .doOnError(t -> {
                    stateService.updateLoggedInState(false);
                    if (contentComponentLoginPost != null) {
                        contentComponentLoginPost = null;
                    }
                });

    }


    /**
     * Emits "" without touching the network when the service is not configured or not authorized.
     * refreshAccessTokenOnly true releases the permit right after the refresh.
     */
    public Flowable<String> getAccessToken() {
        try {
            if (configRequestDone && contextService.hasOAuthLogin() && authStateManager != null && authStateManager.getCurrent() != null
                    // already have config and is Authorized, send token
                    && authStateManager.getCurrent().isAuthorized()) {
                // Passing true for refreshAccessTokenOnly lets the refresh release its own permit,
                // because no post follows. Passing false for refreshIfCanOnly returns "" while the
                // CDN is enabled and the token is due for refresh.
                return refreshTokenIfNeeded(true, false).doOnError(t -> {
                    Log.e(TAG, "refreshTokenIfNeeded: onError 2", t);
                }).subscribeOn(Schedulers.io());
            }
        } catch (Exception e) {
            // An exception while checking the state, such as an unset contextService entry, also
            // leads to the "" result below.
            Log.e(TAG, "Error : getAccessToken", e);
        }
        return Flowable.just("").subscribeOn(Schedulers.io());
    }

    /**
     * The action is queued even when the request below returns "" without posting; it then waits
     * for the next post. This variant always asks for the webshop.
     */
    public Flowable<String> refreshTokenAndSend2MoaLogin(Action action) {
        if (action != null) {
            userSessionAccessTokenPostActions.add(action);
        }
        return refreshTokenAndSend2MoaLogin(true);
    }

    public Flowable<String> refreshTokenAndSend2MoaLogin(boolean webshopRequired) {
        this.isWebshopRequired = webshopRequired;
        if (configRequestDone && contextService.hasOAuthLogin() && authStateManager != null && authStateManager.getCurrent() != null
                // already have config and is Authorized, send token
                && authStateManager.getCurrent().isAuthorized()) {
            // The ID token is read after the refresh, so the refreshed one is posted.
            return refreshTokenIfNeeded(false, false).flatMap(accessToken -> {
                        String idTokenCopy = authStateManager.getCurrent().getIdToken();
                        return sendUserSessionAccessToken(true, false, false, idTokenCopy);
                    }
            ).map(s -> {
                // The post result is ignored; the current access token is emitted, or "" when none
                // is stored.
                return authStateManager.getCurrent() != null && StringUtil.isNotEmpty(authStateManager.getCurrent().getAccessToken()) ? authStateManager.getCurrent().getAccessToken() : "";
            }).doOnError(t -> {
                try {
                    refreshSemaphore.release();
                } catch (Exception e) {
                    Log.e(TAG, "refreshSemaphore.release 3", e);
                }
                // A redirect whose status code is 8 is logged only as a warning; all other errors
                // are logged as errors.
                if (t instanceof ServerResponseRedirectException && ((ServerResponseRedirectException) t).getStatus().getCode() == 8) {
                    Log.w(TAG, "refreshTokenIfNeeded onError 3", t);
                } else {
                    Log.e(TAG, "refreshTokenIfNeeded onError 3", t);
                }
            }).subscribeOn(Schedulers.io());
        } else {
            // Emits synchronously with no subscribeOn and sends nothing to the server.
            return Flowable.just("");
        }
    }

    /**
     * With refreshAccessTokenOnly true the permit is released here once the refresh ends; with
     * false it stays held for the following sendUserSessionAccessToken(true, ...). With
     * refreshIfCanOnly true a refresh runs even when the CDN is enabled. The flowable emits the
     * access token, or "" when no refresh could be made, and errors only when the token endpoint
     * fails.
     */
    private Flowable<String> refreshTokenIfNeeded(boolean refreshAccessTokenOnly, boolean refreshIfCanOnly) {
        return Flowable.create(
                e -> {
                    if (e.isCancelled()) {
                        return;
                    }
                    // The state is read once. The recheck after acquiring the permit uses this
                    // same object, so a refresh done meanwhile by another caller shows up there
                    // through the shared AuthState.
                    AuthState currentState = authStateManager.getCurrent();

                    if (currentState.getNeedsTokenRefresh()) {
                        // When the CDN is enabled and refreshIfCanOnly is false, no permit is
                        // taken and "" is emitted, so the caller has nothing to release.
                        if (!refreshIfCanOnly && contextService.isCdnEnabled()) {
                            e.onNext("");
                            e.onComplete();
                            return;
                        }
                        try {
                            // Blocks the io thread until the previous holder releases. The fair
                            // semaphore serves waiters in arrival order, so one slow post delays
                            // every refresh queued behind it.
                            refreshSemaphore.acquire();
                        } catch (Exception t) {
                            Log.e(TAG, "acquire semaphore", t);
                            e.onNext("");
                            e.onComplete();
                            return;
                        }
                        if (currentState.getNeedsTokenRefresh() == false) {
                            // token was refreshed while waiting for the semaphore
                            e.onNext(currentState.getAccessToken());
                            if (refreshAccessTokenOnly) {
                                try {
                                    refreshSemaphore.release();
                                } catch (Exception ee) {
                                    Log.e(TAG, "refreshSemaphore.release 4", ee);
                                }
                            }
                            return;
                        }
                        TokenRequest newRequest = null;
                        // createTokenRefreshRequest needs a refresh token and a configuration in
                        // the state. If it throws, "" is emitted, the state is cleared and, with
                        // refreshAccessTokenOnly true, the permit is released. An
                        // IllegalStateException before any discovery result has arrived also
                        // restarts initializeOAuth.
                        try {
                            newRequest = currentState.createTokenRefreshRequest();
                        } catch (Exception err) {
                            Log.e(TAG, "refreshTokenIfNeeded.createTokenRefreshRequest hasConfig :" + hasConfig, err);
                            if (err instanceof IllegalStateException) {
                                log2CrashlyticsException("refreshTokenIfNeeded.createTokenRefreshRequest hasConfig :" + hasConfig, err);
                                if (!hasConfig) {
                                    initializeOAuth();
                                }
                            }
                            e.onNext("");
                            e.onComplete();
                            clearState();
                            if (refreshAccessTokenOnly) {
                                try {
                                    refreshSemaphore.release();
                                } catch (Exception ee) {
                                    Log.e(TAG, "refreshSemaphore.release 4.2", ee);
                                }
                            }
                            return;
                        }
                        // The request runs asynchronously and its callback completes the flowable
                        // later. On success the permit is released after the token has been
                        // emitted; with refreshAccessTokenOnly false the caller keeps it for its
                        // post.
                        authService.performTokenRequest(
                                newRequest,
                                currentState.getClientAuthentication(),
                                new AuthorizationService.TokenResponseCallback() {
                                    @Override
                                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                                        authStateManager.updateAfterTokenResponse(tokenResponse, ex);
                                        if (ex == null && tokenResponse != null) {
                                            // A response without an access token is still treated
                                            // as success and emits "".
                                            e.onNext(StringUtil.isEmpty(tokenResponse.accessToken) ? "" : tokenResponse.accessToken);
                                            e.onComplete();
                                            if (refreshAccessTokenOnly) {
                                                try {
                                                    refreshSemaphore.release();
                                                } catch (Exception e) {
                                                    Log.e(TAG, "refreshSemaphore.release 5", e);
                                                }
                                            }
                                        } else {
                                            if (ex != null) {
                                                log2CrashlyticsException("onTokenRequestCompleted", ex);
                                            }
                                            Log.e(TAG, "TokenRefreshRequest", ex);
                                            // A failed refresh signs out, which drops the tokens
                                            // and posts the logout URL, so the user has to log in
                                            // again. With refreshAccessTokenOnly false, the
                                            // caller's doOnError releases the permit.
                                            e.onError(ex);
                                            if (refreshAccessTokenOnly) {
                                                try {
                                                    refreshSemaphore.release();
                                                } catch (Exception e) {
                                                    Log.e(TAG, "refreshSemaphore.release 5", e);
                                                }
                                            }
                                            signOut(null);
                                        }
                                    }
                                });

                    } else {
                        // A token that does not need a refresh is emitted from the stored state
                        // without taking the permit.
                        e.onNext(currentState.getAccessToken());
                        e.onComplete();
                    }
                },
                BackpressureStrategy.BUFFER);
    }

    /**
     * Returns false until initializeOAuth has created the state manager, and also when it holds no
     * state.
     */
    public boolean isAuthorized() {
        return authStateManager != null && authStateManager.getCurrent() != null ?
                authStateManager.getCurrent().isAuthorized() : false;
    }

    /**
     * The crash reporter is created lazily on first use. An AuthorizationException also gets a log
     * line with its code, error, description and URI before the exception itself is recorded.
     */
    private void log2CrashlyticsException(String info, Throwable e) {
        if (crashlyticsUtils == null) {
            crashlyticsUtils = CrashlyticsUtils.getInstance(appContext);
        }
        if (crashlyticsUtils != null) {
            String message = "";
            if (e instanceof AuthorizationException) {
                AuthorizationException ex = (AuthorizationException) e;
                message = "class: " + ex.getClass().getName() + " info:" + info +
                        ", errorcode: " + ex.code +
                        ", description: " + ex.errorDescription + " error: " + ex.error +
                        ", errorUri: " + ex.errorUri;
                crashlyticsUtils.log(message);
            }
            crashlyticsUtils.logException(e);
            Log.e(TAG, "logException : " + info, e);
        } else {
            Log.e(TAG, "Error : crashlytics not initialized :" + info, e);
        }
    }

    public void setContentComponentLoginPostInterface(String contentComponentLoginPost) {
        this.contentComponentLoginPost = contentComponentLoginPost;
    }

    /**
     * Decodes the stored ID token and returns its email claim, caching it in oldHint. When no ID
     * token is stored, for example after clearState, the cached email is returned instead, and
     * null if none has been seen. A malformed token makes the JWT constructor throw to the caller.
     */
    private String getEmail() {
        AuthState current = authStateManager.getCurrent();
        if (current != null && StringUtil.isNotEmpty(current.getIdToken())) {
            JWT parsedToken = new JWT(current.getIdToken());
            for (String key : parsedToken.getClaims().keySet()) {
                Claim claim = parsedToken.getClaim(key);
                if ("email".equals(key)) {
                    oldHint = claim.asString();
                    return claim.asString();
                }
            }
        }
        if (StringUtil.isNotEmpty(oldHint)) {
            return oldHint;

        }
        return null;
    }

    private void logStatus(String info) {
    }

    private String decode64Value(String base64Value) {
        if (base64Value == null) {
            return "null";
        }
        String newString = null;
        try {
            byte[] data = Base64.decode(base64Value, Base64.DEFAULT);
            newString = new String(data, "UTF-8");
            Log.d(TAG, "decoded RefreshToken");
        } catch (Exception ex) {
            Log.w(TAG, "decode refresh token ", ex);
        }
        return newString;
    }

    /**
     * Decodes the stored access token and copies the requested claims. A string claim is stored as
     * a String, an object claim as a Map, and any other claim leaves no entry. For example, a
     * request for "email" and "address" yields a string under "email" and a map under "address".
     * Without an access token the result is an empty map.
     */
    public HashMap<String, Object> getValuesFromToken(String[] fieldValuesWanted) {
        AuthState current = authStateManager.getCurrent();
        HashMap<String, Object> valuesToSend = new HashMap<>();

        if (current != null && StringUtil.isNotEmpty(current.getAccessToken())) {
            JWT parsedToken = new JWT(current.getAccessToken());
            for (String searchVal : fieldValuesWanted) {
                Claim claim = parsedToken.getClaim(searchVal);
                if (claim != null) {
                    if (claim.asString() != null) {
                        valuesToSend.put(searchVal, claim.asString());
                    } else {
                        try {
                            Map<String, Object> objFields = claim.asObject(HashMap.class);
                            if (objFields != null) {
                                valuesToSend.put(searchVal, objFields);
                            }
                        } catch (DecodeException ex) {
                            // neither a string nor an object, such as an array: no entry
                        }
                    }

                }
            }
        }
        return valuesToSend;
    }

    /**
     * Marks the stored state so that the next refreshTokenIfNeeded performs a real refresh even if
     * the token has not yet expired.
     */
    public void setNeedsRefresh() {
        authStateManager.getCurrent().setNeedsTokenRefresh(true);
    }
}
