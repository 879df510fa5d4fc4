/*
 * Builds mail parameters from a copy of the given builder, with the login as the only To address,
 * and leaves the caller's builder unchanged.
 */
package ru.pelraro.share;

import android.content.Context;
import android.text.TextUtils;

/**
 * Shared content addressed to the current account itself.
 */
public class MailToMyselfParameters extends NewMailParameters {

    private static final long serialVersionUID = 1L;

    public MailToMyselfParameters(Builder builder, Context context, String login) {
        super(addressed(builder, login));
    }

    private static Builder addressed(Builder builder, String login) {
        Builder copy = new Builder(builder);
        // An empty or null login keeps whatever recipients the builder already had.
        if (!TextUtils.isEmpty(login)) {
            copy.setTo(new String[]{login});
        }
        return copy;
    }
}
