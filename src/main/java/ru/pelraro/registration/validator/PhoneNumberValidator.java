/*
 * Accepts a non-empty phone number whose characters are all digits, hyphens, plus signs or spaces.
 * Only emptiness and the character set are checked, with no length or structure rules.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;

@LogConfig(logLevel = Level.V, logTag = "PhoneNumberValidator")
public class PhoneNumberValidator extends BaseStringValidator {

	private static final Log LOG = Log.getLog(PhoneNumberValidator.class);

	private static final String PHONE_PATTERN = "[^0-9\\-+ ]+";

	public PhoneNumberValidator(Context c) {
		super(c);
	}

	@Override
	public UserDataValidator.Result getValidationResult(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return new ResStrResult(R.string.phone_number_empty);
		} else {
			// Spaces are allowed, so the space label never appears in this result; "+7 (900)"
			// reports ["(", ")"].
			List<String> invalidChars = getInvalidChars(PHONE_PATTERN, phoneNumber);
			if (invalidChars.isEmpty()) {
				return new OkResult();
			} else {
				return new InvalidCharsResult(R.string.phone_number_invalid_chars, invalidChars);
			}
		}
	}
}
