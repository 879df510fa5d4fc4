/*
 * Validates a password through ordered checks that return the first failure: empty, length outside
 * 6 to 40, equal to the login, all digits, only digits and dots, a tail built from the first three
 * characters, a fixed list of common passwords, and characters outside printable ASCII. The login
 * is instance state, so setLogin must be called before validating for that check to apply.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.R;

@LogConfig(logLevel = Level.V, logTag = "PasswordValidator")
public class PasswordValidator extends BaseStringValidator {

	private static final Log LOG = Log.getLog(PasswordValidator.class);

	private static final int MIN_PASSWORD_LENGTH = 6;

	private static final int MAX_PASSWORD_LENGTH = 40;

	private static final String BAD_PASSWORDS[] = new String[] {
		"qwerty", "1q2w3e", "1q2w3e4r", "q1w2e3", "q1w2e3r4", "123qwe", "qazwsx", "qazwsxedc", "qweasd", "qweasdzxc", "asdfgh",
		"asdfghjkl", "zxcvbn", "gfhjkm", "qwerty123", "password"
	};

	/**
	 * Null until setLogin is called; password.equals(null) is false, so the login check then never
	 * fails.
	 */
	private String login;

	public PasswordValidator(Context c) {
		super(c);
	}

	/**
	 * Checks are ordered; later ones rely on earlier ones, in particular the minimum length of 6
	 * makes the character indexing in isStrongPassword safe.
	 */
	@Override
	public UserDataValidator.Result getValidationResult(String password) {
		if (TextUtils.isEmpty(password)) {
			return new ResStrResult(R.string.password_empty);
		} else if (password.length() < MIN_PASSWORD_LENGTH) {
			return new ResStrResult(R.string.password_too_short);
		} else if (password.length() > MAX_PASSWORD_LENGTH) {
			return new ResStrResult(R.string.password_too_long);
		} else if (password.equals(login)) {
			return new ResStrResult(R.string.password_equals_login);
		}
		// Runs before the digits-and-dots check, so "123456" gets the only-digits message while
		// "12.05.90" falls through to the too-simple one.
		Pattern p = Pattern.compile("[0-9]+");
		Matcher m = p.matcher(password);
		if (m.matches()) {
			return new ResStrResult(R.string.password_only_digits);
		}
		p = Pattern.compile("[0-9\\.]+");
		m = p.matcher(password);
		if (m.matches()) {
			return new ResStrResult(R.string.password_too_simple);
		}
		// isStrongPassword returns false for a simple password, so false here means rejection.
		if (!isStrongPassword(password)) {
			return new ResStrResult(R.string.password_too_simple);
		} else {
			// Comparison is exact and case-sensitive. "qwerty" passes isStrongPassword because its
			// tail "rty" shares no char with "qwe", so only this list rejects it.
			for (int i = 0; i < BAD_PASSWORDS.length; i++) {
				if (password.equals(BAD_PASSWORDS[i])) {
					return new ResStrResult(R.string.password_too_simple);
				}
			}
			List<String> invalidChars = new ArrayList<String>();
			for (int i = 0; i < password.length(); i++) {
				char c = password.charAt(i);
				String charAsStr = c == ' ' ? getSpaceLabel() : String.valueOf(c);
				// Anything outside 0x21..0x7E is rejected, including the space itself, which is
				// listed as the space label.
				if ((c < 0x21 || c > 0x7E) && !invalidChars.contains(charAsStr)) {
					invalidChars.add(charAsStr);
				}
			}
			if (invalidChars.size() > 0) {
				return new InvalidCharsResult(R.string.password_invalid_chars, invalidChars);
			}
			return new OkResult();
		}
	}

	/**
	 * Returns false if the rest of the password repeats only its first three characters.
	 */
	public boolean isStrongPassword(String password) {
		// Indexes 0-2 need a length of at least 3. With exactly 3, the tail is empty, its count 0
		// equals its length, and false is returned.
		char[] firstChars = new char[] {
			password.charAt(0), password.charAt(1), password.charAt(2)
		};
		String midString = password.substring(3, password.length());
		int length = midString.length();
		for (int i = 0; i < firstChars.length; i++) {
			if (getNumCh(midString, firstChars[i]) == length) {
				return false;
			}
		}

		midString = password.substring(3, password.length());
		length = midString.length();
		for (int i = 0; i < firstChars.length; i++) {
			if (getNumCh(midString, firstChars[i]) == length) {
				return false;
			}
		}

		midString = password.substring(3, password.length());

		// Returns false once every tail char is one of the first three: "abcabc" fails, while
		// "abcabd" breaks at 'd' and is accepted.
		for (int i = 0; i < midString.length(); i++) {
			char c = midString.charAt(i);
			boolean found = false;
			for (int j = 0; j < firstChars.length; j++) {
				if (firstChars[j] == c) {
					found = true;
				}

			}
			if (!found) {
				break;
			}
			if (i == midString.length() - 1) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Counts occurrences of ch in mid. A result equal to the tail length means the tail is one
	 * repeated char, as in "aaaaaa".
	 */
	public int getNumCh(String mid, char ch) {
		int length = 0;
		for (int i = 0; i < mid.length(); i++) {
			if (mid.charAt(i) == ch) {
				length++;
			}

		}
		return length;
	}

	public void setLogin(String login) {
		this.login = login;
	}
}
