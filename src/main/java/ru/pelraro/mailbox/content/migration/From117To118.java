/*
 * Creates profile_data only when it is absent, with an autoincrement _id key and columns for
 * avatar, birthdate, email, name, phone, surname and a phone-verified flag.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From117To118 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS `profile_data` (`avatar` VARCHAR , `birthdate` BIGINT , `email` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_phone_verified` SMALLINT , `name` VARCHAR , `phone` VARCHAR , `surname` VARCHAR )");
    }
}
