/*
 * Keeps one Otto Bus in a lazily created singleton so separate parts of the app can publish and
 * subscribe. The static helpers all reach it through get().
 */
package com.velsavio.support;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Class used for pub-sub communication between different segments of the application.
 */
public class EventBus {
    static final String TAG = EventBus.class.getSimpleName();

    /**
     * Marker type; the post methods accept only objects implementing it.
     */
    public static interface Event {
    }

    private static EventBus sInstance;
    /**
     * ThreadEnforcer.ANY disables Otto's thread check, so handlers run on whichever thread posts.
     */
    private Bus mEventBus = new Bus(ThreadEnforcer.ANY);

    private EventBus() {

    }

    /**
     * Synchronized so two first callers cannot each create an instance, which would split
     * subscribers across buses.
     */
    public static synchronized EventBus get() {
        if (sInstance == null) {
            sInstance = new EventBus();
        }
        return sInstance;
    }

    public static void register(Object subscriber) {
        get().registerSubscriber(subscriber);
    }

    public static void unregister(Object subscriber) {
        get().unregisterSubscriber(subscriber);
    }

    public static void post(Event event) {
        get().postEvent(event);
    }

    public void postEvent(Event event) {
        mEventBus.post(event);
    }

    /**
     * Returns the raw Bus, whose post takes any object rather than only Event.
     */
    public Bus getEventBus() {
        return mEventBus;
    }

    private void registerSubscriber(Object subscriber) {
        mEventBus.register(subscriber);
    }

    private void unregisterSubscriber(Object subscriber) {
        mEventBus.unregister(subscriber);
    }
}
