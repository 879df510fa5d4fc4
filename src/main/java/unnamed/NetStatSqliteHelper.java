/*
 * Keeps per-manager counters of connection quality in a stats table. incrementStat adds to them,
 * and reportAndReset sends them to analytics and then clears them. The table is seeded from
 * SqlQueries.INSERT_SAMPLE_QUERIES when it is created, and incrementStat only updates rows, so a
 * manager without a seeded row gains nothing. Both public methods swallow their exceptions.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;

public class NetStatSqliteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "net_stat.db";
    /**
     * onUpgrade is empty, so raising this version would leave the existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private final Context context;

    public NetStatSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stats (" +
                " manager TEXT PRIMARY KEY," +
                " poor INTEGER DEFAULT 0," +
                " moderate INTEGER DEFAULT 0," +
                " good INTEGER DEFAULT 0," +
                " excellent INTEGER DEFAULT 0" +
                " );");
        for (String sample : SqlQueries.INSERT_SAMPLE_QUERIES) {
            db.execSQL(sample);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }

    /**
     * Submits connections statistics to analytics and resets them
     */
    public void reportAndReset() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(SqlQueries.SELECT_QUALITY_QUERY, null);
            Map<String, String> statistics = new HashMap<>();
            // Column 0 is the manager and column 1 the string stored for it; a repeated manager
            // overwrites the earlier entry.
            while (cursor != null && cursor.moveToNext()) {
                String manager = cursor.getString(0);
                String itemsJson = cursor.getString(1);
                statistics.put(manager, itemsJson);
            }
            sendAnalytics(statistics);
            // The reset runs only after sendAnalytics returns; if the query or the sending throws,
            // the counts are kept for the next report.
            resetStats();
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void resetStats() {
        getWritableDatabase().execSQL(SqlQueries.RESET_STATS_QUERY);
    }

    @Analytics
    private void sendAnalytics(Map<String, String> statistics) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.putAll(statistics);
        // A DetachedContext gets no event, but the stats are still reset afterwards.
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Connection_Sampling_Event", params);
        }
    }

    /**
     * @param quality    Possible values: "poor", "moderate", "good", "excellent"
     */
    public void incrementStat(String quality, String manager, long downstreamKbps) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // quality becomes the column name, so it must name one of the four columns; for "good"
            // and 300 the statement adds 300 to good for that manager. An unknown name makes
            // execSQL throw, and the exception is ignored.
            final String query = String.format("UPDATE stats SET %1$s = %1$s + ? WHERE manager= ?", quality);
            db.execSQL(query, new Object[]{downstreamKbps, manager});
        } catch (Exception ignored) {
        }
    }

    Context getContext() {
        return context;
    }
}
