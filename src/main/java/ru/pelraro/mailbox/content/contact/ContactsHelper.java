/*
 * Opens the contacts database at schema version 5 and creates the contact and phone tables from
 * their ORMLite mappings. When the stored version is older, it runs the migration that
 * ContactsGraphMigrationFactory builds for the old and new version pair. If that throws, it falls
 * back to dropping both tables and creating them empty, which discards every stored contact and
 * phone. The fallback is also its Migration implementation, so other code can call migrate to
 * reset the tables.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.SecureOrmLiteSqliteOpenHelper;
import ru.pelraro.mailbox.content.contact.migration.ContactsGraphMigrationFactory;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ContactsHelper", logLevel = Level.V)
public class ContactsHelper extends SecureOrmLiteSqliteOpenHelper implements Migration {

    /**
     * Raising this number makes the open helper call onUpgrade with the stored and new versions.
     */
    private static final int DB_VERSION = 5;

    private static final String DB_NAME = "mail_contacts";

    public ContactsHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // IfNotExists lets this run safely even when some of the tables already exist.
            TableUtils.createTableIfNotExists(connectionSource, Contact.class);
            TableUtils.createTableIfNotExists(connectionSource, Phone.class);
        } catch (SQLException e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            ContactsGraphMigrationFactory factory = new ContactsGraphMigrationFactory(null);
            factory.createMigration(oldVersion, newVersion).migrate(db);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                migrate(db);
            } catch (java.sql.SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void migrate(SQLiteDatabase db) throws java.sql.SQLException {
        // Both tables are dropped so no phone rows outlive their contacts.
        TableUtils.dropTable(connectionSource, Phone.class, true);
        // The true flag makes ORMLite ignore errors, so a table that does not exist does not stop
        // the drop.
        TableUtils.dropTable(connectionSource, Contact.class, true);
        onCreate(db, connectionSource);
    }
}
