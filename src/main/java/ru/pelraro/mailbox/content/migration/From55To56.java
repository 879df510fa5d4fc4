/*
 * Brings the account type stored in the accounts table into agreement with the "type" user data
 * held by AccountManager, row by row. migrate iterates the rows, and updateType compares the two
 * values. A non-null AccountManager value that differs wins and is written to the table. A table
 * value is copied to AccountManager when AccountManager has none. When both are empty, the default
 * type from Authenticator is written to both.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From55To56")
public class From55To56 extends MigrationWithContext implements Migration {

    private AccountManager mAccountManager;

    protected From55To56(Context context) {
        super(context);
        mAccountManager = AccountManager.get(context.getApplicationContext());
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", null, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                updateType(db, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Assume there can be wrong combinations of DB types and AM types
     */
    private void updateType(SQLiteDatabase db, Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        String dbType = cursor.getString(cursor.getColumnIndex("type"));
        // The row's `_id` serves as the account name, paired with a fixed account type string.
        Account account = new Account(id, "tormail.pelraro.ru");
        final String amType = mAccountManager.getUserData(account, "type");
        ContentValues values = new ContentValues();

        // For example, DB "a" and AccountManager "b" leave "b" in the table; an empty DB value
        // with a non-empty AccountManager value also lands here.
        if ((TextUtils.isEmpty(dbType) && !TextUtils.isEmpty(amType)) || (amType != null && !amType.equals(dbType))) {
            values.put("type", amType);
            db.update("accounts", values, "_id=?", new String[]{id});
        } else if (!TextUtils.isEmpty(dbType)
                && TextUtils.isEmpty(amType)) {
            // Only a null AccountManager value reaches this branch, since a non-null one that
            // differs from a non-empty DB value takes the first branch.
            mAccountManager.setUserData(account, "type", dbType);
        } else if (TextUtils.isEmpty(dbType) && TextUtils.isEmpty(amType)) {
            String type = Authenticator.Type.DEFAULT.toString();
            values.put("type", type);
            db.update("accounts", values, "_id=?", new String[]{id});
            mAccountManager.setUserData(account, "type", type);
        }
    }

}
