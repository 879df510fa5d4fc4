/*
 * Confirmation activity whose auth delegate is a BaseAuthDelegate typed to BaseAuthActivity; the
 * mailbox registration form starts it for the code step.
 */
package ru.pelraro.registration.ui;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.mailapp.BaseAuthDelegate;

/**
 * Confirms a new mailbox of the own mail service and signs in to it.
 */
public class MailConfirmationActivity extends ConfirmationActivity {

    @NotNull
    @Override
    public AuthDelegate createDelegate() {
        return new BaseAuthDelegate<BaseAuthActivity>();
    }
}
