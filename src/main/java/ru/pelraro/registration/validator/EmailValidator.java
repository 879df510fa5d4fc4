/*
 * Validates an email string through an ordered chain of checks that stops at the first failure:
 * empty, shorter than the minimum read from resources, longer than 31, no ASCII letter, bad first
 * or last character, then characters outside letters, digits, plus, dot, underscore and hyphen.
 * The failing check picks the error string, and an input that passes all checks gets OkResult.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;

@LogConfig(logLevel = Level.V, logTag = "EmailValidator")
public class EmailValidator extends BaseStringValidator {

	private static final Log LOG = Log.getLog(EmailValidator.class);

	private final int MIN_EMAIL_LENGTH;

	private static final int MAX_EMAIL_LENGTH = 31;

	private static final String EMAIL_PATTERN = "[^a-zA-Z0-9\\+\\.\\_\\-]+";

	public EmailValidator(Context context) {
		super(context);
		// The minimum comes from an integer resource, so it is set per instance rather than being
		// static like the maximum.
		MIN_EMAIL_LENGTH = context.getResources().getInteger(R.integer.min_email_length);
	}

	@Override
	public UserDataValidator.Result getValidationResult(String email) {
		if (TextUtils.isEmpty(email)) {
			return new ResStrResult(R.string.email_empty);
		} else if (email.length() < MIN_EMAIL_LENGTH) {
			return new ResStrResult(R.string.email_too_short);
		} else if (email.length() > MAX_EMAIL_LENGTH) {
			return new ResStrResult(R.string.email_too_long);
		} else if (!hasLetter(email)) {
			return new ResStrResult(R.string.email_no_letters);
		} else {
			// The input is already known to be non-empty, so charAt(0) and the last index are in
			// range. "-abc" fails here and "abc-" fails at the last-char check.
			char firstChar = email.charAt(0);
			if (!isDigit(firstChar) && !isLetter(firstChar)) {
				return new ResStrResult(R.string.email_invalid_first_char);
			} else {
				char lastChar = email.charAt(email.length() - 1);
				if (!isDigit(lastChar) && !isLetter(lastChar)) {
					return new ResStrResult(R.string.email_invalid_last_char);
				} else {
					List<String> invalidChars = getInvalidChars(EMAIL_PATTERN, email);
					if (!invalidChars.isEmpty()) {
						return new InvalidCharsResult(R.string.email_invalid_chars, invalidChars);
					}
					return new OkResult();
				}
			}
		}
	}

	private boolean hasLetter(String str) {
		boolean hasLetter = false;
		char[] chars = str.toCharArray();
		for (char c : chars) {
			if (isLetter(c)) {
				hasLetter = true;
				break;
			}
		}
		return hasLetter;
	}

	private boolean isDigit(char chr) {
		if (chr >= '0' && chr <= '9') {
			return true;
		} else {
			return false;
		}
	}

	private boolean isLetter(char chr) {
		if (chr >= 'a' && chr <= 'z' || chr >= 'A' && chr <= 'Z') {
			return true;
		} else {
			return false;
		}
	}
}
