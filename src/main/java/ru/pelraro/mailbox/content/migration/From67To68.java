/*
 * Creates the configuration table with a single INTEGER column,
 * start_show_threads_question_counter.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From67To68 extends MigrationWithContext implements Migration {

    private static final String CONFIGURATION_TABLE_NAME = "configuration";

    protected From67To68(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Plain CREATE TABLE without IF NOT EXISTS, so this throws if configuration already
        // exists. The new table has no key column and no rows.
        db.execSQL("create table "
                .concat(CONFIGURATION_TABLE_NAME)
                .concat("(")
                .concat("start_show_threads_question_counter")
                .concat(" INTEGER")
                .concat(")")
        );

    }
}
