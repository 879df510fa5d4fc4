/*
 * Rebuilds mais_attachments with a new account column and a UNIQUE (account, _id) constraint,
 * because SQLite cannot add a constraint to an existing table. migrate first creates
 * mais_attachments_new and copies the old rows into it. It then fills account for each registered
 * account through mail_message_content and deletes rows left without an account, along with their
 * message content. Last, it swaps the new table in under the old name. Cleanup relies on account
 * still being NULL for every row that no account matched, so the steps must run in this order.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AbstractAccountManager;

@LogConfig(logLevel = Level.D, logTag = "From63To64")
public class From64To65 extends MigrationWithContext implements Migration {

    protected From64To65(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        database.execSQL("CREATE TABLE IF NOT EXISTS mais_attachments_new (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT , _id VARCHAR , " +
                "account VARCHAR , " +
                "name VARCHAR , " +
                "show_name VARCHAR , " +
                "size VARCHAR , " +
                "url_name VARCHAR , " +
                "content_type VARCHAR , " +
                "host VARCHAR , " +
                "show_thumbnail BOOLEAN , " +
                "mMessageContent_id INTEGER , " +
                "UNIQUE (" +
                "account," +
                "_id" +
                ") " +
                ") ");
        // Every copied row starts with account NULL. SQLite treats NULLs as distinct in a UNIQUE
        // index, so duplicate _id values do not block the copy.
        insertDataToAttachmentsNew(database);
        removeEmptyAccountData(database);
        // The old table is dropped only after the data has been copied and cleaned. The rename
        // then gives the new table the old name.
        database.execSQL("DROP TABLE mais_attachments;");
        database.execSQL("ALTER TABLE mais_attachments_new RENAME TO mais_attachments;");
    }

    private void insertDataToAttachmentsNew(SQLiteDatabase database) {
        database.execSQL("INSERT INTO mais_attachments_new (" +
                "_id, " +
                "name, " +
                "show_name, " +
                "size, " +
                "url_name, " +
                "content_type, " +
                "host, " +
                "show_thumbnail, " +
                "mMessageContent_id" +
                ") SELECT " +
                "_id, " +
                "name, " +
                "show_name, " +
                "size, " +
                "url_name, " +
                "content_type, " +
                "host, " +
                "show_thumbnail, " +
                "mMessageContent_id FROM mais_attachments;");

        // Only accounts of the app's own account type are read from the system AccountManager.
        // Attachments whose message belongs to any other account name stay NULL and are removed
        // later.
        final AccountManager accountManager = AccountManager.get(getContext().getApplicationContext());
        final List<Account> accounts = AbstractAccountManager.toAccountList(accountManager.getAccountsByType("tormail.pelraro.ru"));
        for (final Account account : accounts) {
            // For each account, the subquery finds attachments whose message content row carries
            // that account name and tags them. The name is bound twice: once for SET and once for
            // the join. Example: with accounts a and b, two UPDATEs run, and an attachment whose
            // message belongs to c keeps NULL. With no accounts, no UPDATE runs and every
            // attachment is deleted afterwards.
            database.execSQL("UPDATE mais_attachments_new SET " +
                    "account =? " +
                    "WHERE " +
                    "id IN (" +
                    "SELECT " +
                    "a.id " +
                    "FROM mais_attachments_new " +
                    "a JOIN " +
                    "mail_message_content m ON " +
                    "a.mMessageContent_id = m.id AND " +
                    "m.account =?" +
                    ");", new String[]{account.name, account.name});
        }
    }

    private void removeEmptyAccountData(SQLiteDatabase database) {
        // This must run before the attachment delete below. It finds message content rows through
        // attachments whose account is still NULL, and those links are gone once the attachments
        // are deleted. Message content rows with no attachment are not touched.
        database.execSQL("DELETE FROM mail_message_content " +
                "WHERE id IN (" +
                "SELECT " +
                "m.id " +
                "FROM mail_message_content m " +
                "JOIN mais_attachments_new " +
                "a ON a.mMessageContent_id = m.id AND a.account IS NULL" +
                ");");

        // Removes the untagged attachments, so every row that survives into the renamed table has
        // an account.
        database.execSQL("DELETE FROM mais_attachments_new WHERE account IS NULL;");
    }
}
