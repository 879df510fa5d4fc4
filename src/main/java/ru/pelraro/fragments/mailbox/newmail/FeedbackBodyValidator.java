/*
 * Rejects a feedback body that is empty, only whitespace, or the same as the initial body ignoring
 * case and surrounding whitespace.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import ru.pelraro.registration.validator.UserDataValidator;

import tormail.mail.ru.R;

public class FeedbackBodyValidator extends UserDataValidator<String> {

    private final String initialBody;

    public FeedbackBodyValidator(final String initialBody) {
        this.initialBody = initialBody;
    }

    @Override
    public Result getValidationResult(String input) {
        // Example: initial "Hello" with input "  hello " gives the no-message-text result.
        return TextUtils.isEmpty(input) || (input.trim().length() == 0) ||
                input.toLowerCase().trim().equals(initialBody.toLowerCase().trim()) ?
                new ResStrResult(R.string.feedback_no_message_text_msg) : new OkResult();
    }
}
