/*
 * Upgrades the contacts database to version 3 by rebuilding contact with a UNIQUE (account, email)
 * constraint. SQLite cannot add that constraint with ALTER TABLE, so the rows are copied into
 * contact_new, the old table is dropped and the new one takes its name.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From2To3 Contacts DB", logLevel = Level.D)
class From2To3 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        updateContactTable(db);
    }

    private void updateContactTable(final SQLiteDatabase db) {
        // lastname is first added to the old table so the INSERT ... SELECT can name it. If two
        // old rows share account and email, only one of them is kept.
        final String[] statements = new String[]{
                "CREATE TABLE IF NOT EXISTS `contact_new` (`account` VARCHAR , `_data` VARCHAR , `email` VARCHAR , `email_words` VARCHAR , `display_name` VARCHAR , `lastname` VARCHAR , `name` VARCHAR , `name_words` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `priority` INTEGER , UNIQUE (`account`,`email`) );",
                "ALTER TABLE 'contact' add column `lastname` VARCHAR;",
                "INSERT OR IGNORE INTO contact_new (_id, account, _data, email, email_words, display_name, lastname, name, name_words, priority) SELECT _id, account, _data, email, email_words, display_name, lastname, name, name_words, priority FROM contact;",
                "DROP TABLE contact;",
                "ALTER TABLE contact_new RENAME TO contact;"
        };
        // The order is fixed: the copy needs lastname on the old table, and the rename needs the
        // name freed by DROP. _id values are copied, so existing ids are kept.
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }
}
