/*
 * Builds app-wide single instances keyed by class, one per key and only when first needed.
 * Factories are registered up front, and the first locate of a key runs its factory and caches the
 * result for every later call. Every method holds the locator's lock, and Java locks are
 * reentrant, so a factory may itself call locate for another key. Locating a key that has neither
 * an instance nor a factory throws IllegalStateException.
 */
package ru.pelraro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Hands out the app-wide services that {@link MailApplication} registers, each created once, on
 * first use, by its factory.
 */
@LogConfig(logLevel = Level.D, logTag = "Locator")
public class Locator {

    private final MailApplication mApplication;
    private final Map<Class<?>, Object> mServices = new HashMap<>();
    private final Map<Class<?>, Factory<?>> mFactories = new HashMap<>();

    Locator(MailApplication application) {
        mApplication = application;
    }

    public static Locator from(Context context) {
        return ((MailApplication) context.getApplicationContext()).getLocator();
    }

    public synchronized <T> T locate(Class<T> clazz) {
        Object service = mServices.get(clazz);
        // A stored null counts as absent, so the factory path is taken.
        if (service == null) {
            Factory<?> factory = mFactories.get(clazz);
            if (factory == null) {
                throw new IllegalStateException("No service registered for " + clazz.getName());
            }
            service = factory.create(mApplication);
            mServices.put(clazz, service);
        }
        return clazz.cast(service);
    }

    public synchronized void register(Class<?> clazz, Object service) {
        mServices.put(clazz, clazz.cast(service));
    }

    public synchronized <T> void register(Class<T> clazz, Factory<? extends T> factory) {
        mFactories.put(clazz, factory);
    }

    /**
     * Creates one service for the locator.
     */
    public interface Factory<T> {
        T create(MailApplication app);
    }
}
