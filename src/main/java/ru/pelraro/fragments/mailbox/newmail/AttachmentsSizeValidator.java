/*
 * Checks the combined attachment size of a new message against a fixed upper limit. It returns
 * either an OK result or a result that carries the too-big string resource.
 */
package ru.pelraro.fragments.mailbox.newmail;

import ru.pelraro.registration.validator.UserDataValidator;

import tormail.mail.ru.R;

/**
 * @noinspection WeakerAccess
 */
public class AttachmentsSizeValidator extends UserDataValidator<Long> {

    public static final long MAX_ATTACHMENTS_SIZE = 26214400L;

    @Override
    public Result getValidationResult(Long attachmentsFullSize) {
        // Negative totals throw an exception instead of returning a result. A null Long fails with
        // NullPointerException when it is unboxed for this comparison.
        if (attachmentsFullSize < 0) {
            throw new IllegalArgumentException("attachmentsFullSize must be >=0, attachmentsFullSize = " + attachmentsFullSize);
        }
        // A total equal to MAX_ATTACHMENTS_SIZE passes; one unit more gets the too-big result.
        return attachmentsFullSize > MAX_ATTACHMENTS_SIZE ? createTooBigResult() : new OkResult();
    }

    private ResStrResult createTooBigResult() {
        return new ResStrResult(R.string.attachments_too_big);
    }
}
