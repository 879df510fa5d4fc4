/*
 * Shadows the platform AccountManager so that addAccount, getAuthToken and updateCredentials reach
 * the app's authenticator service through its binder. Each call goes through ask, which returns an
 * Answer future at once and posts the binding and the authenticator call to the main looper. The
 * authenticator's reply either starts the screen named by its intent from the calling activity, or
 * settles the Answer with a bundle or an error. The Answer's latch wakes blocked getResult callers
 * and posts any callback to the given handler; open lets a test start a screen the app launched
 * the way the system would.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The system's part of the account manager, which Robolectric's shadow leaves out: addAccount,
 * getAuthToken and updateCredentials call the app's authenticator (the service the manifest
 * declares) on the main thread, start the screen it answers with from the calling activity, and
 * hand the screen's answer back; the caller's future blocks until then, as on a device.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    /** One call of the authenticator. */
    private interface Call {
        /**
         * Wraps a single authenticator method with its arguments bound, so ask can run any of them
         * against a freshly bound binder and response.
         */
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
                                                      final String[] requiredFeatures, final Bundle options,
                                                      Activity activity, AccountManagerCallback<Bundle> callback,
                                                      Handler handler) {
        // addAccount has an activity, so a screen the authenticator asks for is started from it.
        return ask(activity, callback, handler, (authenticator, response) ->
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, options));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, final Bundle options,
                                                        Activity activity, AccountManagerCallback<Bundle> callback,
                                                        Handler handler) {
        return ask(activity, callback, handler, (authenticator, response) ->
                authenticator.getAuthToken(response, account, authTokenType, options));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, final Bundle options,
                                                        boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
                                                        Handler handler) {
        // Without an activity, a reply that carries a screen intent settles the future with that
        // bundle, so the caller gets the intent under KEY_INTENT instead of a started screen.
        return ask(null, callback, handler, (authenticator, response) ->
                authenticator.getAuthToken(response, account, authTokenType, options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType, final Bundle options,
                                                             Activity activity, AccountManagerCallback<Bundle> callback,
                                                             Handler handler) {
        return ask(activity, callback, handler, (authenticator, response) ->
                authenticator.updateCredentials(response, account, authTokenType, options));
    }

    /** Starts the screen of an intent the app started, as the system does; the activity. */
    public static Activity open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent's class is found through the package manager, as the system would choose it.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Idling the main looper runs work the screen posted during setup before the test
            // looks at it.
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            // A resolved class that cannot be loaded fails the test rather than being passed on as
            // a checked exception.
            throw new AssertionError(e);
        }
    }

    private static AccountManagerFuture<Bundle> ask(final Activity activity, final AccountManagerCallback<Bundle> callback,
                                                    Handler handler, final Call call) {
        // The future exists before any authenticator work and is returned at once; everything else
        // waits for the main looper to run the posted task.
        final Answer answer = new Answer(callback, handler);
        // The authenticator runs on the main thread, as the system calls it. A caller that blocks
        // in getResult on the main thread before this task has run would therefore never be
        // answered.
        new Handler(Looper.getMainLooper()).post(() -> {
            Application app = RuntimeEnvironment.getApplication();
            // The bind intent is limited to the app's own package, so only its declared
            // authenticator service can match.
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, 0);
            // Exactly one authenticator service must be declared, and it is used without checking
            // the account type.
            assertEquals(1, services.size());
            // the system holds the permission the authenticator's binder demands
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            try {
                // Each call builds and creates a new service instance and binds it before the
                // method runs.
                Service service = Robolectric.buildService(
                        Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class), bind).create().get();
                call.run(IAccountAuthenticator.Stub.asInterface(service.onBind(bind)), new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle result) {
                        // A reply naming a screen is not an answer yet; the future stays open
                        // until the screen answers through the response carried in its intent.
                        Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
                        if (screen != null && activity != null) {
                            // the screen answers through the response in its intent
                            activity.startActivity(screen);
                        } else {
                            // With no screen, or no activity to start one from, the reply bundle
                            // itself settles the future.
                            answer.set(result, 0, null);
                        }
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Errors settle the future with no bundle, so result turns them into
                        // exceptions.
                        answer.set(null, errorCode, errorMessage);
                    }
                });
            } catch (Exception e) {
                // Any failure in binding or calling fails the test from inside the posted task.
                throw new AssertionError(e);
            }
        });
        return answer;
    }

    /** The caller's future: blocks until the authenticator or its screen answers, then runs the callback on the handler. */
    private static final class Answer implements AccountManagerFuture<Bundle> {
        /**
         * Counts down once, on the first answer; every wait goes through it.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        /**
         * The answer fields are written on the main thread and read by waiting threads, hence
         * volatile.
         */
        private volatile Bundle mResult;
        private volatile int mErrorCode;
        private volatile String mErrorMessage;

        Answer(AccountManagerCallback<Bundle> callback, Handler handler) {
            mCallback = callback;
            // With no handler given, the callback runs on the main looper.
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        void set(Bundle result, int errorCode, String errorMessage) {
            // Only the first answer counts; a later result or error is dropped, and the callback
            // runs at most once.
            if (mDone.getCount() == 0) {
                return;
            }
            mResult = result;
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
            mDone.countDown();
            if (mCallback != null) {
                // The callback is posted, not run inline, and it gets this future to read the
                // result from.
                mHandler.post(() -> mCallback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported: it always returns false and the future keeps waiting.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mDone.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            try {
                mDone.await();
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            return result();
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            try {
                // A timed wait that runs out reports cancellation with the message "timed out".
                if (!mDone.await(timeout, unit)) {
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            return result();
        }

        private Bundle result() throws OperationCanceledException, AuthenticatorException {
            // A bundle wins over any error. Without one, ERROR_CODE_CANCELED becomes
            // OperationCanceledException and any other code an AuthenticatorException, both
            // carrying the error message; for example, onError(ERROR_CODE_CANCELED, "x") makes
            // getResult throw OperationCanceledException("x").
            if (mResult != null) {
                return mResult;
            }
            if (mErrorCode == AccountManager.ERROR_CODE_CANCELED) {
                throw new OperationCanceledException(mErrorMessage);
            }
            throw new AuthenticatorException(mErrorMessage);
        }
    }
}
