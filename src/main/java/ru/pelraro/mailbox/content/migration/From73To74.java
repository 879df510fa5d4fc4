/*
 * Adds two colour columns, google_content_bg_color and google_stroke_color, to
 * advertising_banners.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From73To74")
public class From73To74 extends MigrationWithContext implements Migration {

    protected From73To74(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // The default is written as the text '0', but BIGINT gives the column integer affinity, so
        // existing rows store integer 0.
        database.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_content_bg_color  BIGINT default '0' ;");
        database.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_stroke_color  BIGINT default '0' ;");
    }
}
