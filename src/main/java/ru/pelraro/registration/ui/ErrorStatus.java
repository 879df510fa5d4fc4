/*
 * Maps each kind of refusal to the string resource shown for it. Several kinds share one message,
 * so the text alone does not tell them apart.
 */
package ru.pelraro.registration.ui;

import tormail.mail.ru.R;

/**
 * Why the registration service refused a field or a request, with the message shown for it.
 */
public enum ErrorStatus {
    /**
     * REQUIRED, INVALID and EXISTS are the kinds checkValues makes from a refused form.
     */
    REQUIRED(R.string.error),
    INVALID(R.string.error),
    INVALID_END(R.string.unknown_error),
    EXISTS(R.string.reg_err_email_already_exists),
    REACHED_ACCOUNTS(R.string.reached_accounts_error),
    ACCESS_DENIED(R.string.access_denied),
    LIMIT_EXCEED(R.string.access_denied),
    LIMIT_EXCEED_MIN(R.string.access_denied),
    METHOD_UNAVAILABLE(R.string.unknown_error),
    SERVER_UNAVAILABLE(R.string.network_error),
    SERVERERROR(R.string.unknown_error);

    private final int mErrorMsg;

    ErrorStatus(int errorMsg) {
        mErrorMsg = errorMsg;
    }

    public int getErrorMsg() {
        return mErrorMsg;
    }
}
