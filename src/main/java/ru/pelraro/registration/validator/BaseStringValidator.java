/*
 * Base for the string validators: it loads a localized label for the space character once and
 * collects the distinct characters a regex flags. InvalidCharsResult turns those characters into
 * an error message that lists them.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.util.log.Log;

import unnamed.R;

public abstract class BaseStringValidator extends UserDataValidator<String> {

	protected final String mSpaceLabel;

	protected BaseStringValidator(Context context) {
		this.mSpaceLabel = context.getString(R.string.space_label);
	}

	public String getSpaceLabel() {
		return mSpaceLabel;
	}

	/**
	 * Splits each match into single chars, keeping first-seen order and skipping repeats. With
	 * pattern [^a-z]+ and data "a b!!", the result is [space label, "!"].
	 */
	protected List<String> getInvalidChars(String pattern, String data) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(data);
		List<String> result = new ArrayList<String>();
		while (m.find()) {
			for (char c : m.group(0).toCharArray()) {
				String charAsStr = c == ' ' ? getSpaceLabel() : String.valueOf(c);
				if (!result.contains(charAsStr)) {
					result.add(charAsStr);
				}
			}
		}
		return result;
	}

	public static class InvalidCharsResult extends UserDataValidator.ResStrResult {
		private final Log LOG = Log.getLog(InvalidCharsResult.class);

		List<String> charsList;

		InvalidCharsResult(int errorStrRes, List<String> charsList) {
			super(errorStrRes);
			// getErrorMessage always reads the first element, so an empty list is refused here.
			if (charsList.isEmpty()) {
				throw new IllegalArgumentException("charsList must be not empty");
			}
			this.charsList = charsList;
		}

		@Override
		public String getErrorMessage(Context c) {
			// Three chars #, $, % give "<message> #, $ <and> %", where the last char is joined by
			// the localized and-word.
			if (charsList.size() == 1) {
				return super.getErrorMessage(c) + " " + charsList.get(0);
			} else {
				return super.getErrorMessage(c) + " " + TextUtils.join(", ", charsList.subList(0, charsList.size() - 1)) + " "
						+ c.getString(R.string.and) + " " + charsList.get(charsList.size() - 1);
			}
		}

		public List<String> getCharsList() {
			return charsList;
		}
	}
}
