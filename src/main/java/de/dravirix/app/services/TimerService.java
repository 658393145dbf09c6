/*
 * Schedules the keep-alive ticks and stores their subscription in LoginService, which is what
 * stops them.
 */
package de.dravirix.app.services;

import de.dravirix.app.dagger.Injector;
import de.dravirix.app.utils.Log;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The login timer: it keeps the shop session alive by refreshing the tokens and posting the ID
 * token to the shop, as the OAuth service does at login.
 */
@Singleton
public class TimerService {
    private static final String TAG = "TimerService";
    static final long PERIOD_SECONDS = 240;

    @Inject
    public TimerService() {
    }

    /**
     * updateState true runs the first keep-alive at once; repeat false runs only one.
     */
    public void startTimer(boolean updateState, LoginService loginService, boolean repeat) {
        loginService.stopTimer();
        // For example, updateState true with repeat runs at 0, 240 and 480 s and so on;
        // updateState false without repeat runs once after 240 s.
        long delay = updateState ? 0 : PERIOD_SECONDS;
        Flowable<Long> ticks = repeat ? Flowable.interval(delay, PERIOD_SECONDS, TimeUnit.SECONDS)
                : Flowable.timer(delay, TimeUnit.SECONDS);
        loginService.timer = ticks
                .concatMap(tick -> Injector.INSTANCE.getApplicationComponent().getOAuthService().refreshTokenAndSend2MoaLogin(false))
                .subscribe(token -> Log.d(TAG, "session kept alive"), t -> Log.w(TAG, "login timer ended", t));
    }
}
