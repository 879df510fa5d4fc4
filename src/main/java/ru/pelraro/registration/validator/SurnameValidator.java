/*
 * Applies the same name rules (emptiness, the 40-char limit and forbidden characters) but
 * overrides the three message hooks so that errors name the surname.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;

@LogConfig(logLevel = Level.V, logTag = "SurnameValidator")
public class SurnameValidator extends NameValidator {

	private static final Log LOG = Log.getLog(SurnameValidator.class);

	public SurnameValidator(Context c) {
		super(c);
	}

	/**
	 * Called by NameValidator.getValidationResult, which owns the checks; only the returned string
	 * id differs.
	 */
	@Override
	protected int getSmallNameRes() {
		return R.string.surname_empty;
	}

	@Override
	protected int getLongNameRes() {
		return R.string.surname_too_long;
	}

	@Override
	protected int getWrongCharsetRes() {
		return R.string.surname_invalid_chars;
	}
}
