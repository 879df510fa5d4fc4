/*
 * Fails with the no_recipients message when the to, cc and bcc lists are all empty, and passes
 * when any one of them has an entry; data must not be null.
 */
package ru.pelraro.fragments.mailbox.newmail;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.registration.validator.UserDataValidator;

import tormail.mail.ru.R;

import unnamed.Recipients;

public class RecipientsValidator extends UserDataValidator<Recipients> {

    @Override
    public Result getValidationResult(@NotNull Recipients data) {
        return data.getTo().isEmpty()
                && data.getCc().isEmpty()
                && data.getBcc().isEmpty() ? new ResStrResult(R.string.no_recipients) : new OkResult();
    }
}
