/*
 * Builds the one-field confirmation view in code. On OK it trims the entered value, stores it as
 * the account's code and runs the subclass's request asynchronously. The outcome goes one of three
 * ways: an OK status hands the token, if any, and the account to onAccountRegistered; a status
 * whose data is a list goes to processErrors; anything else goes to processErrors with null.
 * Subclasses choose the request, the empty-field message and whether a token is read.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

import tormail.mail.ru.R;

import unnamed.AsyncTaskCommand;
import unnamed.CommandResult;
import unnamed.RegistrationErrorsView;

/**
 * A confirmation screen with one field: the value entered completes the registration through the
 * subclass's request; its errors are shown here or sent back to the form.
 */
abstract class ConfirmationFieldFragment extends ConfirmationBaseFragment {

    private EditText mField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroll = new ScrollView(context);
        // The fixed ids let the framework save and restore the scroll position and the typed text
        // when the fragment is recreated.
        scroll.setId(R.id.scroll_view);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        RegistrationErrorsView errors = new RegistrationErrorsView(context);
        errors.setId(R.id.registration_errors);
        content.addView(errors);
        mField = new EditText(context);
        mField.setId(R.id.code_text);
        content.addView(mField);
        Button next = new Button(context);
        next.setText(android.R.string.ok);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        content.addView(next);
        return scroll;
    }

    protected void onNextClicked() {
        // Messages from an earlier attempt are cleared first, so only this attempt's errors are
        // shown.
        removeErrors();
        // Trimmed, so a value of only spaces counts as empty and gets the empty-value message
        // without any request being sent.
        String value = mField.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            addError(getString(getEmptyValueMessage()));
            showErrors();
            return;
        }
        final AccountData accountData = getAccountData();
        // createRequest builds the request from this account data, so the code has to be stored
        // before it is called.
        accountData.setCode(value);
        final CommandResult<?, ?> request = createRequest(accountData);
        startProgress();
        new AsyncTaskCommand(request) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The fragment may have been detached while the request ran; getString and the
                // views are not usable then, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                stopProgress();
                Object result = request.getResult();
                // OK is tested first because an OK status may also carry data, which would
                // otherwise match the list case.
                if (result instanceof CommandStatus.OK) {
                    String token = getToken(((CommandStatus<?>) result).getData());
                    // the form has no password: the service sets it and hands it out as the token
                    if (token != null) {
                        accountData.setPassword(token);
                    }
                    onAccountRegistered(token, accountData);
                } else if (result instanceof CommandStatus && ((CommandStatus<?>) result).getData() instanceof List) {
                    processErrors((List<ErrorValue>) ((CommandStatus<?>) result).getData());
                } else {
                    processErrors(null);
                }
            }
        }.execute();
    }

    /**
     * The sign-in token of the new account, when the last step handed one out.
     */
    protected String getToken(Object data) {
        // Only a String result counts as a token; any other data, or null, gives null, and the
        // password then stays as it was.
        return data instanceof String ? (String) data : null;
    }

    protected abstract int getEmptyValueMessage();

    protected abstract CommandResult<?, ?> createRequest(AccountData accountData);

    @Override
    protected void showResErrors(List<ErrorValue> errors) {
        // Each message gets the field key as a prefix when the key is not empty. For example, key
        // "email" with EXISTS shows "email: " followed by the address-taken message.
        removeErrors();
        for (ErrorValue error : errors) {
            String message = getString(error.getErr().getErrorMsg());
            addError(TextUtils.isEmpty(error.getKey()) ? message : error.getKey() + ": " + message);
        }
        showErrors();
    }
}
