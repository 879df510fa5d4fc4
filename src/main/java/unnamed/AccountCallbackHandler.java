/*
 * Turns a finished AccountManager future into exactly one of three callbacks, run from the
 * constructor; a subclass's own field initializers and constructor body have not yet run at that
 * point.
 */
package unnamed;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads a finished AccountManager future as soon as it is built and reports the outcome: the
 * account name on success, a cancelled or refused sign-in, or a network failure.
 */
@LogConfig(logLevel = Level.D, logTag = "AccountCallbackHandler")
public abstract class AccountCallbackHandler {

    private static final Log LOG = Log.getLog(AccountCallbackHandler.class);

    /** The account manager's answer, for what a caller reads beside the login. */
    protected Bundle mResult;

    public AccountCallbackHandler(AccountManagerFuture<Bundle> future) {
        // getResult blocks until the operation ends, so constructing this blocks the caller too.
        handle(future);
    }

    private void handle(AccountManagerFuture<Bundle> future) {
        Bundle result;
        try {
            // mResult is set before any callback, so onSuccess can read it; after an exception it
            // stays null.
            result = mResult = future.getResult();
        } catch (OperationCanceledException | AuthenticatorException e) {
            LOG.d("sign in failed: " + e);
            onAuthFail();
            return;
        } catch (IOException e) {
            LOG.d("sign in network failure: " + e);
            onNetworkException();
            return;
        }
        // A null bundle or one without an account name counts as an auth failure, the same as a
        // cancelled or refused request.
        String login = result != null ? result.getString(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (login == null) {
            onAuthFail();
        } else {
            onSuccess(login);
        }
    }

    public abstract void onSuccess(String login);

    public abstract void onAuthFail();

    public abstract void onNetworkException();
}
