/*
 * Copies order_number and active_session from each row of accounts onto the system account with
 * the same name, storing them as user data and as the auth token. updateAccounts walks the rows in
 * _id order and calls updateOrder once per row.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AbstractAccountManager;

@LogConfig(logTag = "From36To37", logLevel = Level.V)
public class From36To37 extends MigrationWithContext implements Migration {
	public From36To37(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase sqLiteDatabase) throws SQLException {
		updateAccounts(sqLiteDatabase, getContext());
	}

	private void updateAccounts(SQLiteDatabase db, Context context) {
		Cursor cursor = null;
		try {
			cursor = db.query("accounts", null, null, null, null, null, "_id");
			if (cursor.moveToFirst()) {
				do {
					updateOrder(context,
							cursor.getString(cursor.getColumnIndex("_id")),
							cursor.getString(cursor.getColumnIndex("password")),
							cursor.getInt(cursor.getColumnIndex("order_number")),
							cursor.getString(cursor.getColumnIndex("active_session")));
				} while (cursor.moveToNext());
			}

		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Only system accounts of type tormail.pelraro.ru whose name equals the database _id are updated.
	 * Database rows with no such account are skipped.
	 */
	static void updateOrder(Context context, String id, String password, int orderNumber, String accountSession) {
		AccountManager accountManager = AccountManager.get(context.getApplicationContext());
		// All accounts of this type are fetched again for every row, so the cost is one full
		// account lookup per database row.
		List<Account> accounts = AbstractAccountManager.toAccountList(accountManager.getAccountsByType("tormail.pelraro.ru"));
		for (Account account : accounts){
			if (account.name.equals(id)){
				// order_number is stored as its decimal string, so 2 becomes "2", because account
				// user data holds only strings.
				accountManager.setUserData(account, "order_number", String.valueOf(orderNumber));
				accountManager.setAuthToken(account, "ru.pelraro", accountSession);
			}
		}
	}
}
