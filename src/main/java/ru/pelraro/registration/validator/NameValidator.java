/*
 * Checks a name in order: null or whitespace-only, longer than 40 chars, then forbidden
 * characters, returning the first error. Message ids come from three overridable methods, so
 * subclasses reuse these rules with their own strings.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;

@LogConfig(logLevel = Level.V, logTag = "NameValidator")
public class NameValidator extends BaseStringValidator {

	private static final Log LOG = Log.getLog(NameValidator.class);

	private static final int MAX_NAME_LENGTH = 40;

	public NameValidator(Context c) {
		super(c);
	}

	/**
	 * Control characters below 0x20 plus five further listed code points; each match is a single
	 * character.
	 */
	protected static final String PATTERN_INVALID_CHARSET = "[\\x00-\\x1F\\x22\\x3C\\x3E\\x26\\x3A]";

	@Override
	public UserDataValidator.Result getValidationResult(String name) {
		if (name == null || name.trim().length() == 0) {
			return new ResStrResult(getSmallNameRes());
		} else if (name.length() > MAX_NAME_LENGTH) {
			return new ResStrResult(getLongNameRes());
		} else {
			List<String> invalidChars = getInvalidChars(PATTERN_INVALID_CHARSET, name);
			if (!invalidChars.isEmpty()) {
				return new InvalidCharsResult(getWrongCharsetRes(), invalidChars);
			}
			return new OkResult();
		}
	}

	protected int getSmallNameRes() {
		return R.string.name_empty;
	}

	protected int getLongNameRes() {
		return R.string.name_too_long;
	}

	protected int getWrongCharsetRes() {
		return R.string.name_invalid_chars;
	}
}
