/*
 * Sends sign-in outcomes from a fragment to its host: each helper wraps its data in a Message with
 * an id and hands it to getMessageHandler, which looks up the activity anew on every call.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.auth.Message;

/**
 * A sign-in worker that reports its outcome on the activity's message bus: ON_AUTH_SUCCEEDED with
 * the account bundle, or ON_AUTH_FAILED / ON_AUTH_ERROR for the visible screen to show.
 */
public abstract class AbstractLoginFragment extends LoginFragment {

    public LoginActivityCallback getMessageHandler() {
        Activity activity = getActivity();
        // A detached fragment or a host without the callback gets the no-op handler, so the
        // message is dropped instead of causing a crash.
        return activity instanceof LoginActivityCallback ? (LoginActivityCallback) activity : NO_HANDLER;
    }

    private static final LoginActivityCallback NO_HANDLER = new LoginActivityCallback() {
        @Override
        public void onMessageHandle(Message message) {
        }
    };

    protected void onAuthSucceeded(Bundle result) {
        getMessageHandler().onMessageHandle(new Message(Message.Id.ON_AUTH_SUCCEEDED, result));
    }

    protected void onAuthFailed(Bundle result) {
        getMessageHandler().onMessageHandle(new Message(Message.Id.ON_AUTH_FAILED, result));
    }

    protected void showError(String message) {
        Bundle data = new Bundle();
        data.putString("errorMessageText", message);
        getMessageHandler().onMessageHandle(new Message(Message.Id.ON_AUTH_ERROR, data));
    }

    protected void showInvalidCredentials() {
        Bundle data = new Bundle();
        // Here the error is a string resource id under "errorMessage", while showError sends ready
        // text under "errorMessageText".
        data.putInt("errorMessage", R.string.invalid_login);
        getMessageHandler().onMessageHandle(new Message(Message.Id.ON_AUTH_FAILED, data));
    }
}
