/*
 * Adds content_type to advertising_content and placement_id to advertising_banners, both text
 * columns with defaults.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.Distributors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From69To70 migration")
public class From69To70 extends MigrationWithContext implements Migration {

    protected From69To70(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // Existing content rows read 'THREADS_ADS' through the column default.
        database.execSQL("ALTER TABLE advertising_content add column content_type VARCHAR default 'THREADS_ADS' ;");

        // The placement id comes from the distributor for this context. It is written into the SQL
        // at migration time as a literal default, so existing banners get that value.
        database.execSQL("ALTER TABLE advertising_banners add column placement_id VARCHAR default '"
                + Distributors.getDistributor(getContext()).getPlacementId(getContext()) + "';");
    }
}
