/*
 * App-wide event bus, shared as one instance through the Dagger graph.
 */
package de.dravirix.app.bus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands every posted event to the current subscribers, from whichever thread posts it.
 */
@Singleton
public class RxBus {
    /**
     * PublishSubject keeps nothing: an event posted while no one subscribes is dropped, and late
     * subscribers see only later events.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    @Inject
    public RxBus() {
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObservable() {
        return bus;
    }
}
