/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.view.m: the video player view), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.view;

import com.facebook.ads.internal.view.d.c.d;

/**
 * A video player as its controls see it: position f(), start g(), the event bus k(), pause m(),
 * duration o() and state p().
 */
public interface m {
    int f();

    void g();

    EventBus k();

    void m();

    int o();

    d p();

    /**
     * The player's event bus; a(subscriber) subscribes to its events.
     */
    class EventBus {
        private final java.util.List<Object> mSubscribers = new java.util.concurrent.CopyOnWriteArrayList<Object>();

        public void a(Object subscriber) {
            mSubscribers.add(subscriber);
        }
    }
}
