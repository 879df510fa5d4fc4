/*
 * Accepts a code only when it is non-empty and consists entirely of ASCII digits. Other input gets
 * a single invalid-code message that lists no characters.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;

@LogConfig(logLevel = Level.V, logTag = "PhoneCodeValidator")
public class PhoneCodeValidator extends BaseStringValidator {

	private static final Log LOG = Log.getLog(PhoneCodeValidator.class);

	private static final String PATTERN = "[0-9]+";

	public PhoneCodeValidator(Context c) {
		super(c);
	}

	@Override
	public UserDataValidator.Result getValidationResult(String code) {
		if (TextUtils.isEmpty(code)) {
			return new ResStrResult(R.string.phone_code_empty);
		} else if (!Pattern.compile(PATTERN).matcher(code).matches()) {
			return new ResStrResult(R.string.phone_code_invalid);
		} else {
			return new OkResult();
		}
	}
}
