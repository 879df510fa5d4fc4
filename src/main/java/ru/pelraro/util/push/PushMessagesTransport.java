/*
 * Base of a push client that a subclass finishes by implementing token handling, register and
 * unregister, then reporting outcomes through the protected notify methods. Each notify method
 * calls every listener of its kind on the caller's thread, in order of addition. Message listeners
 * and registration listeners sit in separate lists, so a component can follow one stream without
 * the other. Registration state is never stored here: isRegistered reads it from getToken on each
 * call.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A push service client: registers the device, holds its token and hands received messages and
 * registration results to the listeners.
 */
public abstract class PushMessagesTransport {

    private final Context mContext;
    /**
     * Copy-on-write lists let a listener add or remove listeners while a notify loop runs: the
     * loop keeps iterating the snapshot it started with, so a listener removed mid-loop still gets
     * that one call.
     */
    private final List<MessageListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private final List<RegistrationListener> mRegistrationListeners = new CopyOnWriteArrayList<>();

    public PushMessagesTransport(Context context) {
        // Only the application context is kept, so the transport does not hold the component that
        // built it.
        mContext = context.getApplicationContext();
    }

    protected Context getContext() {
        return mContext;
    }

    public abstract AvailabilityCheckResult getAvailability();

    @Nullable
    public abstract String getToken();

    @Nullable
    public abstract String getExpiredToken();

    public abstract void clearToken();

    /**
     * Starts the registration; false when it can't be started.
     */
    public abstract boolean register();

    public abstract void unregister();

    /**
     * A device counts as registered exactly while getToken returns non-null, so a subclass's
     * clearToken also ends registration as seen here.
     */
    public boolean isRegistered() {
        return getToken() != null;
    }

    public void addMessageListener(MessageListener listener) {
        // Adding the same listener twice makes it receive each event twice; one remove drops only
        // one copy.
        mMessageListeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        mMessageListeners.remove(listener);
    }

    public void addRegistrationListener(RegistrationListener listener) {
        mRegistrationListeners.add(listener);
    }

    public void removeRegistrationListener(RegistrationListener listener) {
        mRegistrationListeners.remove(listener);
    }

    protected void notifyMessageReceived(PushMessage message) {
        for (MessageListener listener : mMessageListeners) {
            listener.onPushMessageReceived(message);
        }
    }

    protected void notifyCannotHandleMessage(Exception e) {
        for (MessageListener listener : mMessageListeners) {
            listener.onCannotHandleReceivedMessage(e);
        }
    }

    protected void notifyRegistered() {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onRegistered();
        }
    }

    protected void notifyCannotRegister(Exception e) {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onCannotRegister(e);
        }
    }

    protected void notifyUnregistered() {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUnregistered();
        }
    }

    protected void notifyCannotUnregister(Exception e) {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onCannotUnregister(e);
        }
    }

    /**
     * Whether the push service can be used on this device, and whether the user can make it so.
     */
    public interface AvailabilityCheckResult {
        boolean isAvailable();

        boolean isUserRecoverable();

        void showUserRecoveryNotification(Context context);
    }

    public interface MessageListener {
        void onPushMessageReceived(PushMessage message);

        void onCannotHandleReceivedMessage(Exception e);
    }

    public interface RegistrationListener {
        void onRegistered();

        void onCannotRegister(Exception e);

        void onUnregistered();

        void onCannotUnregister(Exception e);
    }
}
