/*
 * Code confirmation screen: uses the one-field flow of ConfirmationFieldFragment, tags its result
 * with the form's code action and sends the entered code through RegistrationCmd.
 */
package ru.pelraro.registration.ui;

import ru.pelraro.registration.request.RegistrationCmd;

import tormail.mail.ru.R;

import unnamed.CommandResult;

/**
 * Confirms the registration with the code the user was given; the account's token comes back.
 */
public class ConfirmationCodeFragment extends ConfirmationFieldFragment {

    @Override
    protected String getAction() {
        return RegistrationMailRuFragment.ACTION_CODE;
    }

    @Override
    protected int getEmptyValueMessage() {
        return R.string.captcha_empty;
    }

    @Override
    protected CommandResult<?, ?> createRequest(AccountData accountData) {
        // Built after the parent has called setCode, so the request sees the code just entered.
        return new RegistrationCmd(getActivity().getApplicationContext(), accountData);
    }
}
