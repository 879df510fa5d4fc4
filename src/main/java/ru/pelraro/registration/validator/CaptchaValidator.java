/*
 * Accepts a captcha answer only when it is non-empty and made of ASCII letters and digits. Any
 * other characters are gathered, deduplicated, into an InvalidCharsResult.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;

@LogConfig(logLevel = Level.V, logTag = "CaptchaValidator")
public class CaptchaValidator extends BaseStringValidator {

	private static final Log LOG = Log.getLog(CaptchaValidator.class);

	private static final String PATTERN = "[^a-zA-Z0-9]+";

	public CaptchaValidator(Context c) {
		super(c);
	}

	@Override
	public UserDataValidator.Result getValidationResult(String captcha) {
		if (TextUtils.isEmpty(captcha)) {
			return new ResStrResult(R.string.captcha_empty);
		} else {
			// The pattern flags runs of disallowed chars, so "ab 1!" yields [space label, "!"].
			List<String> invalidChars = getInvalidChars(PATTERN, captcha);
			if (!invalidChars.isEmpty()) {
				return new InvalidCharsResult(R.string.captcha_invalid_chars, invalidChars);
			}
			return new OkResult();
		}
	}
}
