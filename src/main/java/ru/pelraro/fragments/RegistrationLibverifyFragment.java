/*
 * Registration screen that creates the account by running RegistrationCommand asynchronously. If
 * the email already exists, it shows an error. Otherwise it opens confirmation and passes the
 * need_use_lib_verify flag taken from the command result.
 */
package ru.pelraro.fragments;

import android.content.Intent;

import ru.pelraro.registration.ui.RegistrationMailRuFragment;

import tormail.mail.ru.R;

import unnamed.AsyncTaskCommand;
import unnamed.RegistrationCommand;

public class RegistrationLibverifyFragment extends RegistrationMailRuFragment {
    private boolean useLibVerify;

    @Override
    protected void startCreatingAccount() {
        final RegistrationCommand request = new RegistrationCommand(getContext(), getAccountData());
        new AsyncTaskCommand(request) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The command completes later, when the fragment may already be removed, so the UI
                // is touched only while the fragment is still added.
                if (isAdded()) {
                    stopProgress();
                    RegistrationCommand.Result result = (RegistrationCommand.Result) request.getResult();
                    if (result.getEmailCheckResult() != null && result.getEmailCheckResult().isEmailExist()) {
                        setEmailExistsError(getString(R.string.reg_err_email_already_exists));
                    } else {
                        // Stored before confirmation starts because putExtrasInConfirmationIntent
                        // copies this field into the confirmation intent.
                        useLibVerify = result.isNeedUseLibVerify();
                        startConfirmationActivity();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        intent.putExtra("need_use_lib_verify", useLibVerify);
    }
}
