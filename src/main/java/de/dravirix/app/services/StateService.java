/*
 * The shared logged-in flag.
 */
package de.dravirix.app.services;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether the user is logged in at the shop.
 */
@Singleton
public class StateService {
    /**
     * Starts as false and replays the latest value to each new subscriber, so observers get the
     * current state at once.
     */
    private final BehaviorSubject<Boolean> loggedIn = BehaviorSubject.createDefault(false);

    @Inject
    public StateService() {
    }

    public void updateLoggedInState(boolean isLoggedIn) {
        loggedIn.onNext(isLoggedIn);
    }

    public Observable<Boolean> loggedInState() {
        return loggedIn;
    }
}
