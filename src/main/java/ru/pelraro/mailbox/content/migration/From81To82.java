/*
 * Empties six entity tables plus advertising_statistic and advertising_banner_stat, keeping their
 * schema.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;

public class From81To82 implements Migration {

    /**
     * ORMLite's extractTableName takes each name from the class's table annotation or else its
     * lowercased simple name, so renaming a class or its annotation changes which table is
     * cleared.
     */
    private final List<Class<?>> mClasses = Arrays.<Class<?>>asList(
            AdvertisingBanner.class,
            AdvertisingSettingsImpl.class,
            AdvertisingUrl.class,
            BannersContent.class,
            FilterCondition.class,
            Filter.class
    );

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // DELETE without WHERE removes every row, and a table that does not exist makes execSQL
        // throw.
        for (Class<?> cls : mClasses) {
            db.execSQL(new StringBuilder()
                    .append("DELETE FROM ")
                    .append(DatabaseTableConfig.extractTableName(cls))
                    .toString());
        }

        // These two tables are named directly rather than derived from entity classes.
        db.execSQL(new StringBuilder()
            .append("DELETE ")
            .append("FROM `")
            .append("advertising_statistic")
            .append("` ; ").toString());

        db.execSQL(new StringBuilder()
                .append("DELETE ")
                .append("FROM `")
                .append("advertising_banner_stat")
                .append("` ; ").toString());
    }
}
