/*
 * Runs a database shrink on the DATABASE pool and reports its outcome to analytics. Before
 * shrinking, it detaches every entity DAO's object cache and keeps the caches in a map. After the
 * database is reopened, it attaches those caches to the DAOs of the new helper, then times the
 * whole sequence and logs the result name. The save must come before the shrink and the restore
 * must follow the reopen, because the caches move from the old helper's DAOs to the new one's.
 */
package unnamed;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.DBShrinkHelper;
import ru.pelraro.mailbox.content.update.Transfer;
import ru.pelraro.mailbox.content.update.TransferResult;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "ShrinkDbCmd", logLevel = Level.D)
public class ShrinkDbCommand extends Command<ShrinkDbCommand.ShrinkParams, Void> {

    private final Context context;
    private long durationMillis;
    /**
     * Filled by saveObjectCaches and read by restoreObjectCaches; an entity whose DAO lookup
     * failed on save gets a null cache on restore.
     */
    private final Map<Class<?>, ObjectCache> objectCaches;

    public ShrinkDbCommand(Context context, ShrinkParams params) {
        super(params);
        this.context = context;
        objectCaches = new HashMap<>();
    }

    @Override
    protected Void onExecute() {
        return executeShrink();
    }

    protected Void executeShrink() {
        // nanoTime is monotonic, so wall-clock changes do not affect the measured span.
        long before = System.nanoTime();
        DBShrinkHelper shrinkHelper = new DBShrinkHelper(context, getParams().getTransfer());
        saveObjectCaches(getParams().getHelper());
        DBShrinkHelper.ShrinkResult shrinkResult = shrinkHelper.shrink(getParams().getHelper());
        // The reopened helper, not the one in params, receives the saved caches.
        SqliteHelper helper = (SqliteHelper)
                MailContentProvider.reopenDatabase(context,
                        "tormail.mail.ru.content");
        restoreObjectCaches(helper);
        long after = System.nanoTime();
        // convert truncates, so 1,999,999 ns elapsed becomes 1 ms.
        durationMillis = TimeUnit.MILLISECONDS.convert(after - before, TimeUnit.NANOSECONDS);
        reportResult(shrinkResult.name());
        return null;
    }

    private void saveObjectCaches(SqliteHelper helper) {
        Collection<Class<?>> entities = SqliteHelper.getEntities();
        for(Class<?> entity : entities) {
            try {
                Dao dao = helper.getDao(entity);
                ObjectCache objectCache = dao.getObjectCache();
                objectCaches.put(entity, objectCache);
                // The cache is stored in the map before it is detached, so the DAO has no cache
                // during the shrink.
                dao.setObjectCache(null);
            } catch (SQLException e) {
            }
        }
    }

    private void restoreObjectCaches(SqliteHelper helper) {
        Collection<Class<?>> entities = SqliteHelper.getEntities();
        for(Class<?> entity : entities) {
            try {
                ObjectCache objectCache = objectCaches.get(entity);
                Dao dao = helper.getDao(entity);
                dao.setObjectCache(objectCache);
            } catch (SQLException e) {
            }
        }
    }

    @Analytics
    private void reportResult(String shrinkResult) {
        Context context = getContext();
        Map<String, String> parameters = new LinkedHashMap<>();
        NetworkMetrics speedTest = new NetworkMetrics("100");
        // The time parameter carries the value that measure returns for the elapsed milliseconds,
        // not the raw duration.
        long speed = speedTest.measure(getDuration());
        boolean connected = speedTest.isConnected();
        parameters.put("time", String.valueOf(speed));
        parameters.put("result", String.valueOf(shrinkResult));
        // The event is logged only when the context is not a DetachedContext and the metrics
        // report no connection; otherwise nothing is sent.
        if (!(context instanceof DetachedContext) && !connected) {
            AnalyticsLogger analyticsLogger = AnalyticsLoggerProvider.getAnalyticsLogger(context);
            analyticsLogger.logEvent("DB_Update_Event", parameters);
        }
    }

    private Long getDuration() {
        return durationMillis;
    }

    private Context getContext() {
        return context;
    }

    public static class ShrinkParams {
        private final SqliteHelper helper;
        private final Transfer<TransferResult, SqliteHelper> transfer;

        public ShrinkParams(SqliteHelper helper, Transfer<TransferResult, SqliteHelper> transfer) {
            this.helper = helper;
            this.transfer = transfer;
        }

        public SqliteHelper getHelper() {
            return helper;
        }

        public Transfer<TransferResult, SqliteHelper> getTransfer() {
            return transfer;
        }

        /**
         * Two params are equal when helper and transfer are each equal or both null. hashCode
         * combines the same fields as 31 * helperHash + transferHash, using 0 for null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShrinkParams that = (ShrinkParams) o;

            if (helper != null ? !helper.equals(that.helper) : that.helper != null) return false;
            return !(transfer != null ? !transfer.equals(that.transfer) : that.transfer != null);

        }

        @Override
        public int hashCode() {
            int result = helper != null ? helper.hashCode() : 0;
            result = 31 * result + (transfer != null ? transfer.hashCode() : 0);
            return result;
        }
    }
}
