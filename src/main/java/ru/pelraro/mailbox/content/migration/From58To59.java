/*
 * Sets the google_archive preference to false, adds a last_message_id column to the folder table,
 * and fills it for every account that DataManager returns. For each account, UpdateLastMessageID
 * lists the folder ids, takes the largest message `_id` in each folder and writes it into that
 * folder's row. The column has to be added before the updates that write into it. The helper works
 * on the same database handle the migration received.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = From58To59.LOG_TAG)
public class From58To59 extends MigrationWithContext implements Migration {

    protected static final String LOG_TAG = "From58To59";

    protected From58To59(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // apply() stores the preference asynchronously and does not affect the database work
        // below.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("google_archive", false).apply();
        db.execSQL("ALTER TABLE 'folder' add column 'last_message_id' VARCHAR;");
        // The cast requires the application context to be a MailApplication.
        DataManager dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
        UpdateLastMessageID updateLastMessageID = new UpdateLastMessageID(db);
        for (MailboxProfile profile : dataManager.getAccountsFromDB()) {
            // The profile's login is used as the value matched against the account column of
            // folder.
            updateLastMessageID.update(profile.getLogin());
        }
    }

    static class UpdateLastMessageID {
        private final SQLiteDatabase database;

        private UpdateLastMessageID(SQLiteDatabase db) {
            this.database = db;
        }

        /**
         * Runs one query for the folders, then one read and at most one write per folder.
         */
        public void update(String account) {
            ArrayList<Long> foldersId = getAllFoldersId(account);
            for (Long folderId : foldersId) {
                String maxMessageId = getMaxMessageId(folderId, account);
                updateFolderMaxMessageId(folderId, account, maxMessageId);
            }

        }

        private void updateFolderMaxMessageId(Long folderId, String account, String maxMessageId) {
            // A folder without messages yields null and keeps NULL in last_message_id.
            if (maxMessageId != null) {
                // Matches the folder row by its `_id` and account.
                database.execSQL(
                        "UPDATE folder SET last_message_id = ? WHERE _id = ? AND account = ? ;",
                        new Object[]{maxMessageId, folderId, account}
                );
            }
        }

        private String getMaxMessageId(Long folderId, String account) {
            String id = null;
            Cursor cursor = null;
            try {
                // An aggregate without GROUP BY returns one row even when nothing matches, holding
                // NULL then, so moveToFirst succeeds and getString(0) gives null.
                cursor = database.query("mail_message", new String[]{"MAX(_id)"}, "mFolder = ?", new String[]{String.valueOf(folderId)}, null, null, null);
                if (cursor.moveToFirst()) {
                    id = cursor.getString(0);
                }
                return id;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Returns an empty list when the account has no folders, so update does nothing for it.
         */
        private ArrayList<Long> getAllFoldersId(String account) {
            Cursor cursor = null;
            ArrayList<Long> folders = new ArrayList();
            try {
                cursor = database.query("folder", new String[]{"_id"}, "account=?", new String[]{account}, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        folders.add(cursor.getLong(cursor.getColumnIndex("_id")));
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return folders;
        }
    }
}
