/*
 * Secret-question confirmation: the answer typed in the field is stored as the account's code and
 * sent by SecretRegistrationCmd, and the result is tagged with ACTION_QUESTION.
 */
package ru.pelraro.registration.ui;

import ru.pelraro.registration.request.SecretRegistrationCmd;

import tormail.mail.ru.R;

import unnamed.CommandResult;

/**
 * Confirms the registration with the answer to the secret question.
 */
public class ConfirmationQuestionFragment extends ConfirmationFieldFragment {

    /**
     * Action value that marks this screen's results, distinct from the code action of the mailbox
     * form.
     */
    public static final String ACTION_QUESTION = "confirmation_question_action";

    @Override
    protected String getAction() {
        return ACTION_QUESTION;
    }

    @Override
    protected int getEmptyValueMessage() {
        return R.string.captcha_empty;
    }

    @Override
    protected CommandResult<?, ?> createRequest(AccountData accountData) {
        // The argument order differs from the other commands here: account data first, context
        // second.
        return new SecretRegistrationCmd(accountData, getActivity().getApplicationContext());
    }

    /**
     * The secret question registration hands out no token; the account signs in with its password.
     */
    @Override
    protected String getToken(Object data) {
        return null;
    }
}
