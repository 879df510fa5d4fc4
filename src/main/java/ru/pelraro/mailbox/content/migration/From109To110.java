/*
 * Deletes each account row whose _id has no '@', but only when the MAIL_RU account type's value
 * equals the host string compared in migrate; otherwise nothing changes.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From109To110")
public class From109To110 extends MigrationWithContext implements Migration {

    protected From109To110(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        if ("tormail.pelraro.ru".equals(Authenticator.ValidAccountTypes.MAIL_RU.getValue())) {
            db.delete("accounts", "`_id` not LIKE '%@%'", null);
        }
    }

}
