/*
 * Adds a show_thumbnail column to mais_attachments, empties mail_message_content and
 * mais_attachments, and then registers each row of accounts as a system account. Rows are read in
 * _id order. For each one, addAccountToAccountManager creates an account named by _id and stores
 * its password and order_number through AccountDataEditor. It also sets active_session as the auth
 * token, turns on automatic contacts sync and requests an immediate manual sync.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.sql.SQLException;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AccountDataEditor;
import unnamed.AccountManagerWrapper;

@LogConfig(logTag = "Migration_35_to_36", logLevel = Level.V)
public class From35To36 extends MigrationWithContext implements Migration {

    public From35To36(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase sqLiteDatabase) throws SQLException {
        sqLiteDatabase.execSQL("ALTER TABLE 'mais_attachments' ADD COLUMN show_thumbnail BOOLEAN;");
        // Both tables are emptied in full; only the attachment table's structure changes.
        sqLiteDatabase.execSQL("DELETE FROM 'mail_message_content';");
        sqLiteDatabase.execSQL("DELETE FROM 'mais_attachments';");
		addAccountsToSystem(sqLiteDatabase, getContext());
	}

	private void addAccountsToSystem(SQLiteDatabase db, Context context){
		Cursor cursor = null;
		try{
			cursor = db.query("accounts", null, null, null, null, null, "_id");
			if (cursor.moveToFirst()){
				do {
					addAccountToAccountManager(context,
							cursor.getString(cursor.getColumnIndex("_id")),
							cursor.getString(cursor.getColumnIndex("password")),
							cursor.getInt(cursor.getColumnIndex("order_number")),
							cursor.getString(cursor.getColumnIndex("active_session")));
				} while (cursor.moveToNext());
			}

		}
		finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}

	void addAccountToAccountManager(Context context, String id, String password, int orderNumber, String accountSession) {
		AccountManagerWrapper accountManager = Authenticator.getAccountManager(context.getApplicationContext());
		// The account name is the database _id, which From36To37 later compares against to find
		// this same account.
		Account newAccount = new Account(id, "tormail.pelraro.ru");

		AccountDataEditor accountDataEditor = new AccountDataEditor(accountManager, newAccount, password);
		accountDataEditor.put("order_number", String.valueOf(orderNumber));
		accountDataEditor.save();

		// The row's session string becomes the auth token of type ru.pelraro; a NULL
		// active_session is passed on as null.
		accountManager.setAuthToken(newAccount, "ru.pelraro", accountSession);
		ContentResolver.setSyncAutomatically(newAccount, ContactsContract.AUTHORITY, true);
		// SYNC_EXTRAS_MANUAL marks the request as a manual sync. getContext() must be a
		// MailApplication, because the request goes through its data manager via a cast that
		// throws otherwise.
		Bundle arguments = new Bundle();
		arguments.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		((MailApplication)getContext()).getDataManager().requestSync(newAccount, ContactsContract.AUTHORITY, arguments);
	}
}
