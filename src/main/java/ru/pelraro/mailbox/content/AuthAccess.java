/*
 * Access check that passes only for a present, valid and authorized mailbox profile, and otherwise
 * throws AuthAccessException. The exception carries the login whenever a profile exists, so
 * handlers know which account failed.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.auth.Authenticator;

import unnamed.AccountManagerWrapper;

public class AuthAccess extends ContextualAccess {
	private AccountManagerWrapper mAccountManagerWrapper;

	public AuthAccess(Context context, MailboxContext mailboxContext) {
		super(mailboxContext);
		// Obtained once per instance and reused on every checkAccess.
		mAccountManagerWrapper = Authenticator.getAccountManagerWrapper(context);
	}

	@Override
	public void checkAccess() throws AuthAccessException {
		final MailboxProfile profile = getMailboxContext().getProfile();
		if (profile == null) {
			throw new AuthAccessException("profile is null");
		}
		if (!profile.isValid(mAccountManagerWrapper)) {
			throw new AuthAccessException("profile invalid: login " + profile.getLogin(), profile.getLogin());
		}

		// The login is looked up as an account of type tormail.pelraro.ru; a user-data flag on it
		// marks the account unauthorized even when the profile still validates.
		final Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
		if ("value_unauthorized".equals(mAccountManagerWrapper.getUserData(account, "key_unauthorized"))) {
			throw new AuthAccessException("profile " + profile.getLogin() + " is unauthorized", profile.getLogin());
		}
	}

	public static class AuthAccessException extends AccessibilityException {

		private static final long serialVersionUID = 5862038210848064675L;

		/**
		 * Null only when no profile was available.
		 */
		@Nullable
		private final String mLogin;

		public AuthAccessException(String shortInfo) {
			super(shortInfo);
			mLogin = null;
		}

		public AuthAccessException(String shortInfo, String login) {
			super(shortInfo);
			mLogin = login;
		}

		@Nullable
		public String getLogin() {
			return mLogin;
		}
	}
}
