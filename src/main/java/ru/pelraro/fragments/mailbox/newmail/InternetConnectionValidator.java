/*
 * Passes when NetworkUtils reports a usable network for the given context, and otherwise fails
 * with the mapp_restore_inet message. The context is transient, so a validator that has been
 * serialized and restored holds a null context.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import ru.pelraro.registration.validator.UserDataValidator;

import tormail.mail.ru.R;

import unnamed.NetworkUtils;

public class InternetConnectionValidator extends UserDataValidator<Void> {

    private static final long serialVersionUID = 4412187425005945218L;

    /**
     * Marked transient because a Context cannot be serialized along with the validator.
     */
    private final transient Context context;

    public InternetConnectionValidator(Context context) {
        this.context = context;
    }

    @Override
    public Result getValidationResult(Void data) {
        return NetworkUtils.isNetworkAvailable(context) ? new OkResult() : new ResStrResult(R.string.mapp_restore_inet);
    }
}
