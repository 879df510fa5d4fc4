/*
 * Form fragment for mailbox registration. The next button starts progress and hands over to the
 * subclass's startCreatingAccount. startConfirmationActivity opens the confirmation activity for
 * result, with the code action added to the form's extras.
 */
package ru.pelraro.registration.ui;

import android.content.Intent;

import tormail.mail.ru.R;

/**
 * Registration of a mailbox of the own mail service: the form is checked, the account is created
 * by the subclass's request, and the confirmation screen asks for the code.
 */
public abstract class RegistrationMailRuFragment extends AbstractRegistrationFragment {

    public static final String CONFIRMATION_ACTION = "confirmation_action";
    public static final String ACTION_CODE = "confirmation_code_action";

    @Override
    public void processNextButtonClicked() {
        // Progress is started here, before the subclass's request, and is not stopped in this
        // class.
        startProgress();
        startCreatingAccount();
    }

    protected abstract void startCreatingAccount();

    @Override
    public String getDomain() {
        return getString(R.string.main_domain);
    }

    @Override
    public void putExtrasInConfirmationIntent(Intent intent) {
        // The base extras are put first; the action put after them replaces any
        // CONFIRMATION_ACTION the base may have set.
        super.putExtrasInConfirmationIntent(intent);
        intent.putExtra(CONFIRMATION_ACTION, ACTION_CODE);
    }

    protected void startConfirmationActivity() {
        Intent intent = new Intent(getActivity(), MailConfirmationActivity.class);
        putExtrasInConfirmationIntent(intent);
        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // with REQUEST_CONFIRM.
        startActivityForResult(intent, REQUEST_CONFIRM);
    }
}
