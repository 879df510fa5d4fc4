/*
 * Syncs stored mailbox profiles with the profiles passed in and with the platform account manager.
 * request first reloads every stored profile, then stores or reloads each passed-in profile. It
 * then registers in the account manager any stored profile whose login has no account of type
 * "tormail.pelraro.ru", and keeps whether all of those registrations succeeded for
 * getAllAccountsInAccountManager. Every SQLException is printed and swallowed, so each step still
 * runs after an earlier one fails.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AccountCreator;
import unnamed.AccountManagerWrapper;
import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.D, logTag = "RefreshAccounts")
public class RefreshAccounts extends CommandStatusUtils<Collection<MailboxProfile>, MailboxProfile, String>
		implements CommonDataManager.DataManagerInitializationCommand {

	/**
	 * Starts as true, so the getter reports success until request has run and overwritten it with
	 * the outcome of the account check.
	 */
	private boolean mAllAccountsInAccountManager = true;

	public RefreshAccounts(Context context, Collection<MailboxProfile> mailboxProfiles) {
		super(context, MailboxProfile.class, mailboxProfiles);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
		try {
			Collection<MailboxProfile> inMemoryProfiles = dao.queryForAll();
			refreshProfiles(dao, inMemoryProfiles);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Still runs when loading all rows failed, because that exception is caught just above.
		refreshOrInsertProfile(dao);
		// Runs after the inserts so that profiles created in this request are also checked against
		// the account manager.
		mAllAccountsInAccountManager = checkAllAccountsInAccountManager(dao);
		// Carries 0 whatever happened above, since failures are only printed.
		return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
	}

	private void refreshOrInsertProfile(Dao<MailboxProfile, String> dao) {
		for (MailboxProfile profile : getParams()) {
			try {
				// The login is matched against the "_id" column. A profile already stored is
				// reloaded from the database rather than updated, so the stored values replace the
				// ones passed in.
				if (dao.queryForEq("_id", profile.getLogin()).size() == 0) {
					dao.create(profile);
				} else {
					refreshProfile(dao, profile);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void refreshProfiles(Dao<MailboxProfile, String> dao, Collection<MailboxProfile> inMemoryProfiles) {
		for (MailboxProfile profile : inMemoryProfiles) {
			refreshProfile(dao, profile);
		}
	}

	/**
	 * setRefreshed is reached only when the reload from the database succeeds.
	 */
	private void refreshProfile(Dao<MailboxProfile, String> dao, MailboxProfile profile) {
		try {
			dao.refresh(profile);
			profile.setRefreshed();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, with stored logins a and b and only a in the account manager, just b is added,
	 * and the result is that add's outcome.
	 */
	private boolean checkAllAccountsInAccountManager(Dao<MailboxProfile, String> dao) {
		List<MailboxProfile> absentAccounts = new ArrayList<MailboxProfile>();
		List<String> logins = getLoginsFromAccountManager();
		try {
			for (MailboxProfile profile : dao.queryForAll()) {
				if (!logins.contains(profile.getLogin())) {
					absentAccounts.add(profile);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return addAccountsToAccountManager(absentAccounts);
	}

	/**
	 * Uses &= rather than a short-circuit, so every absent profile is still tried after one fails.
	 * An empty list yields true.
	 */
	private boolean addAccountsToAccountManager(List<MailboxProfile> absentAccounts) {
		boolean status = true;

		for (MailboxProfile profile : absentAccounts) {
			status &= addAccountToAccountManager(profile);
		}

		return status;
	}

	/**
	 * Collects account names and, as a side effect, repairs any account that lacks "type" user
	 * data.
	 */
	private List<String> getLoginsFromAccountManager() {
		List<String> logins = new ArrayList<String>();
		final AccountManagerWrapper accountManagerWrapper = getAccountManager();
		accountManagerWrapper.ensureInitialized();
		for (Account account : accountManagerWrapper.getAccountsByType("tormail.pelraro.ru")) {
			logins.add(account.name);
			if (!isValidAccount(account)) {
				updateAccountInAccountManager(account);
			}
		}
		return logins;
	}

	/**
	 * On failure the in-memory profile's password is cleared and false is returned. On success the
	 * account is made syncable and auto-syncing for two authorities.
	 */
	private boolean addAccountToAccountManager(MailboxProfile profile) {
		boolean status = true;
		final AccountManagerWrapper accountManagerWrapper = getAccountManager();
		Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");

		AccountCreator accountCreator =
				new AccountCreator(accountManagerWrapper, account, profile.getPassword());
		accountCreator
				.addUserData("order_number", String.valueOf(profile.getOrderNumber()))
				.addUserData("type", profile.getType().toString())
				.addUserData("transport_type", profile.getTransportType().toString());
		if (!accountCreator.create()) {
			profile.clearPassword();
			status = false;
		} else {
			String contacts = "tormail.mail.ru.contacts";
			String content = "tormail.mail.ru.content";
			ContentResolver.setIsSyncable(account, contacts, 1);
			ContentResolver.setSyncAutomatically(account, contacts, true);
			ContentResolver.setIsSyncable(account, content, 1);
			ContentResolver.setSyncAutomatically(account, content, true);
		}
		return status;
	}

	@Override
	public boolean getAllAccountsInAccountManager() {
		return mAllAccountsInAccountManager;
	}

	/**
	 * An account counts as valid only when its "type" user data is present.
	 */
	private boolean isValidAccount(Account account) {
		return getAccountManager().getUserData(account, "type") != null;
	}

	/**
	 * Gives the account the default authenticator type and adds the unauthorized marker key.
	 */
	private void updateAccountInAccountManager(Account account) {
		final AccountManagerWrapper accountManagerWrapper = getAccountManager();
		accountManagerWrapper
				.setUserData(account, "type", Authenticator.Type.getDefaultType().name());
		accountManagerWrapper
				.setUserData(account, "key_unauthorized", "value_unauthorized");
	}

	private AccountManagerWrapper getAccountManager() {
		return Authenticator
				.getAccountManagerWrapper(getContext().getApplicationContext());
	}

}
