/*
 * Lists the app's system accounts through AccountManager and, for each one, makes a single content
 * authority syncable and auto-synced.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import unnamed.AbstractAccountManager;

public class From38To39 extends MigrationWithContext implements Migration {

	public From38To39(Context context) {
		super(context);
	}

	/**
	 * Does not touch the database. It changes sync settings for every tormail.pelraro.ru system
	 * account.
	 */
	@Override
	public void migrate(SQLiteDatabase database) {

		AccountManager accountManager = AccountManager.get(getContext().getApplicationContext());

		List<Account> allAccounts = AbstractAccountManager.toAccountList(accountManager.getAccountsByType("tormail.pelraro.ru"));
		for (Account account : allAccounts){
			String type = "tormail.mail.ru.content";
			// Syncable state 1 makes the account eligible for this authority, and automatic sync
			// then lets the framework start syncs without an explicit request. An empty account
			// list changes nothing.
			ContentResolver.setIsSyncable(account, type, 1);
			ContentResolver.setSyncAutomatically(account, type, true);
		}
	}

}
