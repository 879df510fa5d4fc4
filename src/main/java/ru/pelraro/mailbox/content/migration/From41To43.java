/*
 * Copies a changed global signature into per-account preferences and trims stored message headers
 * to the newest 60 in each account folder. It then deletes content and attachment rows whose id no
 * longer appears in mail_message, adds a snippet column and rebuilds mail_message_content with a
 * fixed column list. Headers are trimmed before the surviving ids are collected, so content is
 * pruned against what is left. Account names come from the accounts table's _id and folder ids
 * from the folder table, and every helper works on the one database handle passed to migrate.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.AccountSubscriptPreference;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.V, logTag = "From41To43")
public class From41To43 extends MigrationWithContext implements Migration {

	public From41To43(final Context context) {
		super(context);
	}

	@Override
	public void migrate(final SQLiteDatabase db) throws SQLException {
        //signature
        deepCopyActionsSubscriptOverSharedPrefs();
        //truncate
        truncateMessagesHeaders(getAllAccounts(db), db);
        // Must follow the header trim, because it keeps only the content whose id matches a
        // message that survived that trim.
        truncateMessagesContent(db);
        //snippet
        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");
        alterTableMessageContent(db);
    }

    /**
     * Rebuilds mail_message_content by creating a new table, copying the listed columns row by
     * row, dropping the old table and renaming the new one into place. Any old column not in the
     * list is lost, and id becomes the primary key.
     */
    private void alterTableMessageContent(final SQLiteDatabase db) {
        String newTableName = "mail_message_content_new";
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + newTableName + "` (`to_list` VARCHAR " +
                ", `copy` VARCHAR " +
                ", `to` VARCHAR " +
                ", `from` VARCHAR " +
                ", `from_full` VARCHAR " +
                ", `subject_re` VARCHAR " +
                ", `subject_fwd` VARCHAR " +
                ", `subject` VARCHAR " +
                ", `let_body_html` VARCHAR " +
                ", `let_body_plain` VARCHAR " +
                ", `_id` VARCHAR " +
                ", `reply_to` VARCHAR " +
                ", `next_id` VARCHAR " +
                ", `prev_id` VARCHAR " +
                ", `quote_string` VARCHAR " +
                ", `resent_comment` VARCHAR " +
                ", `resent_date` VARCHAR " +
                ", `resent_from` VARCHAR " +
                ", `resent_to` VARCHAR " +
                ", `reply_all_cc` VARCHAR " +
                ", `reply_all_to` VARCHAR " +
                ", `date_full` BIGINT " +
                ", `is_replied` SMALLINT " +
                ", `is_forwarded` SMALLINT " +
                ", `is_flagged` SMALLINT " +
                ", `is_unreaded` SMALLINT " +
                ", `id` INTEGER " +
                ", `hasHtml` INTEGER " +
                ", PRIMARY KEY (`id`) " +
                ");");

        // In the SELECT, `to` and `from` are backtick-quoted, so SQLite reads them as column
        // values, not as string literals.
        db.execSQL("INSERT INTO " + newTableName + " (to_list, copy, 'to', 'from', from_full, subject_re, subject_fwd," +
                " subject, let_body_html, let_body_plain, _id, reply_to, next_id, prev_id, quote_string, resent_comment," +
                " resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, date_full, is_replied, is_forwarded, is_flagged," +
                " is_unreaded, id, hasHtml) SELECT to_list, copy, `to`, `from`, from_full, subject_re, subject_fwd, subject," +
                " let_body_html, let_body_plain, _id, reply_to, next_id, prev_id, quote_string, resent_comment, resent_date," +
                " resent_from, resent_to, reply_all_cc, reply_all_to, date_full, is_replied, is_forwarded, is_flagged," +
                " is_unreaded, id, hasHtml FROM mail_message_content;");

        // The drop comes only after the copy, so every row has been read from the old table before
        // it disappears and the rename can take the freed name.
        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE " + newTableName + " RENAME TO mail_message_content;");
    }

    /**
     * Joins the surviving message ids into a comma list and deletes content and attachment rows
     * outside it; for ids 5, 9 and 12 the clause becomes NOT IN ( 5,9,12). With no messages the
     * method returns without deleting anything, so the content is left as it is.
     */
    private void truncateMessagesContent(final SQLiteDatabase db) {
        StringBuilder messageIdsSet = new StringBuilder();
        List<String> ids = getAllMessageIds(db);
        if(0 < ids.size()) {
            messageIdsSet.append(ids.get(0));
            for (int i = 1; i < ids.size(); i++) {
                messageIdsSet.append(",")
                        .append(ids.get(i));
            }
            String s = messageIdsSet.toString();
            db.execSQL("DELETE FROM mail_message_content WHERE id NOT IN ( " + s + ");");
            db.execSQL("DELETE FROM mais_attachments WHERE mMessageContent_id NOT IN ( " + s + ");");
        }
    }

    /**
     * Reads the id column of every mail_message row as a string, in id order. The cursor is closed
     * in finally even if reading fails, and an empty table gives an empty list.
     */
    private List<String> getAllMessageIds(final SQLiteDatabase db) {
        final List<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("mail_message", null, null, null, null, null, "id");
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getString(cursor.getColumnIndex("id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Trims each folder of each account separately, with one DELETE per folder.
     */
    private void truncateMessagesHeaders(final List<String> accountNames, final SQLiteDatabase db) {
        for(String accountName : accountNames) {
            List<Long> allFolders = getAllFolders(accountName, db);
            for(Long folderId : allFolders) {
                truncateFolder(accountName, folderId, db);
            }
        }
    }

    /**
     * Deletes the rows in one account folder that fall outside the 60 with the largest _id. With
     * _id values 1 to 100 it keeps 41 to 100, and a folder with 60 rows or fewer loses nothing.
     * The account and folder are bound twice, once for the outer filter and once for the subquery.
     */
    private void truncateFolder(String account, long folder, SQLiteDatabase db) {
        db.execSQL("DELETE FROM mail_message " +
                "WHERE account = ? AND mFolder = ?" +
                " AND _id NOT IN ( SELECT _id FROM mail_message WHERE account = ? AND mFolder = ? ORDER BY _id DESC LIMIT 60 );",
                new Object[]{account, folder, account, folder});
    }

    /**
     * Collects the _id of every folder row whose account matches, ordered by _id, and closes the
     * cursor in finally.
     */
    private List<Long> getAllFolders(final String accountName, final SQLiteDatabase db) {
        final List<Long> folderIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("folder", new String[]{"_id"}, "account = ?", new String[]{accountName}, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    folderIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return folderIds;
    }

    /**
     * Reads the _id column of the accounts table, which is used as the account name in the folder
     * and message filters.
     */
    private List<String> getAllAccounts(final SQLiteDatabase db) {
        final List<String> accounts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    accounts.add(cursor.getString(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }

    /**
     * Copies the global subscript to every account only when it differs from the formatted
     * default, so an unset or default value writes nothing.
     */
    private void deepCopyActionsSubscriptOverSharedPrefs() {
		final String defaultActionsSubscript = getContext().getString(R.string.default_subscript,
				getContext().getString(R.string.default_subscript_app_name));
		final String actionsSubscript = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("subscript", defaultActionsSubscript);
		if (!actionsSubscript.equals(defaultActionsSubscript)) {
			//store subscript for each account in sharedprefs
			setSubscriptForAllAccounts(actionsSubscript, getContext());
		}
	}

	/**
	 * Loads the profiles through the application's data manager and writes one key per login, each
	 * with its own apply().
	 */
	private void setSubscriptForAllAccounts(final String subscript, final Context context) {
		List<MailboxProfile> profiles = ((MailApplication) context.getApplicationContext()).getDataManager().getAccountsFromDB();
		for (MailboxProfile profile : profiles) {
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.edit()
					.putString(AccountSubscriptPreference.getSubscriptKey(profile.getLogin()), subscript)
					.apply();
		}
	}
}
