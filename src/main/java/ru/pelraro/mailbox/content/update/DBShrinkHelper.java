/*
 * Compacts an app SQLite database by copying its contents through a supplied Transfer into a
 * freshly created temporary database named swap_db, then exchanging the two database files on
 * disk. shrink first checks free space, then runs the transfer, then swaps, and reports start,
 * success or a failure reason to analytics. The finally block deletes the temporary database on
 * every path, including early returns. File swaps are serialized across all instances by one
 * static lock.
 */
package ru.pelraro.mailbox.content.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;

@LogConfig(logLevel = Level.D, logTag = "DBUpdateHelper")
public class DBShrinkHelper {

    private static final String TEMP_DB_NAME = "swap_db";
    private final Context mContext;
    private final Transfer<TransferResult, SqliteHelper> mTransfer;
    private final SwapFiles mSwapFiles;
    /**
     * Static, so one lock is shared by every helper in the process while databases are closed and
     * renamed.
     */
    private static final ReentrantLock sLock = new ReentrantLock();

    /**
     * UNEXPECTED_TRANSFER_ERROR appears only in the analytics report; shrink returns
     * TRANSFER_ERROR for both kinds of transfer failure.
     */
    public enum ShrinkResult {
        OK,
        NOT_ENOUGH_SPACE,
        TRANSFER_ERROR,
        SWAP_ERROR,
        UNEXPECTED_TRANSFER_ERROR
    }

    public DBShrinkHelper(Context context, Transfer<TransferResult, SqliteHelper> transfer) {
        this(context, transfer, new SwapFiles());
    }

    /**
     * Accepts the file-swapping step as a parameter so another SwapFiles can be supplied in its
     * place.
     */
    public DBShrinkHelper(Context context, Transfer<TransferResult, SqliteHelper> transfer, SwapFiles swapFiles) {
        mContext = context;
        mTransfer = transfer;
        mSwapFiles = swapFiles;
    }

    public ShrinkResult shrink(SqliteHelper helper) {
        // Building StatFs on the database path measures the filesystem that actually holds the
        // database file.
        StatFs stat = new StatFs(helper.getWritableDatabase().getPath());
        return shrink(helper, stat);
    }

    public ShrinkResult shrink(SqliteHelper helper, StatFs stat) {
        reportShrinkStart();
        try {
            // This early return still runs the finally block, which then tries to delete a swap_db
            // that was never created.
            if (!isEnoughSpace(stat, helper)) {
                reportFail(ShrinkResult.NOT_ENOUGH_SPACE);
                return ShrinkResult.NOT_ENOUGH_SPACE;
            }
            // Copy the data into a fresh database, then swap the files
            SqliteHelper tempDb = createEmptyDatabase(TEMP_DB_NAME);
            DataTransferrer<SqliteHelper> transferrer = new DataTransferrer<>(helper, tempDb, mTransfer);
            // Transfer failures arrive as a TransferResult value rather than as a thrown
            // exception.
            TransferResult transferResult = transferrer.transfer();
            if (!TransferResult.isOk(transferResult)) {
                // Any result that is not ok is treated as TransferResult.Failed to reach its
                // error.
                Exception exception = ((TransferResult.Failed) transferResult).getError();
                // A TransferException carries the class whose data failed to copy, and that class
                // name goes into the report; any other exception reports its own class name.
                if (exception instanceof TransferException) {
                    Class failedClass = ((TransferException) exception).getClassFailed();
                    reportFail(ShrinkResult.TRANSFER_ERROR, failedClass.getName());
                } else {
                    reportFail(ShrinkResult.UNEXPECTED_TRANSFER_ERROR, exception.getClass().getName());
                }
                return ShrinkResult.TRANSFER_ERROR;
            }

            // After the swap, the compacted data sits at the original path and the old data sits
            // at swap_db's path, where the finally block deletes it.
            if (swap(helper.getWritableDatabase(), tempDb.getWritableDatabase())) {
                reportShrinkSuccess();
                return ShrinkResult.OK;
            } else {
                reportFail(ShrinkResult.SWAP_ERROR);
                return ShrinkResult.SWAP_ERROR;
            }
        } finally {
            removeDatabase(TEMP_DB_NAME);
        }
    }

    /**
     * Free bytes must exceed the current file size, because the copy may be as large as the
     * original; a 50 MB file with exactly 50 MB free yields false.
     */
    boolean isEnoughSpace(StatFs stat, SqliteHelper db) {
        File file = new File(db.getWritableDatabase().getPath());
        long dataBaseSize = file.length();
        long availableSpace = getAvailableSpaceInBytes(stat);
        return availableSpace > dataBaseSize;
    }

    SqliteHelper createEmptyDatabase(String dbName) {
        return new SqliteHelper(mContext, dbName);
    }

    boolean swap(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
        sLock.lock();
        try {
            // Both databases are closed before their files are renamed, so no open handle still
            // points at a moved file.
            closeDbIfOpen(oldDb);
            closeDbIfOpen(newDb);
            return mSwapFiles.swapFiles(oldDb.getPath(), newDb.getPath());
        } finally {
            sLock.unlock();
        }
    }

    /**
     * Deletes the named database through the application context; it returns false when nothing by
     * that name exists.
     */
    boolean removeDatabase(String dbName) {
        return mContext.getApplicationContext().deleteDatabase(dbName);
    }

    @SuppressLint("NewApi")
    private long getAvailableSpaceInBytes(StatFs stat) {
        // getAvailableBytes only exists from API 18. Below that, the block count is cast to long
        // before multiplying, so 4096 bytes times 1,000,000 blocks gives 4,096,000,000 instead of
        // overflowing int.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSize() * (long) stat.getAvailableBlocks() : stat.getAvailableBytes();
    }

    private void closeDbIfOpen(SQLiteDatabase db) {
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Each report method skips logging when the context is a DetachedContext.
     */
    @Analytics
    public void reportShrinkSuccess() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context)
                    .logEvent("ShrinkOk_Result", params);
        }
    }

    @Analytics
    public void reportShrinkStart() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context)
                    .logEvent("ShrinkStart_Event", params);
        }
    }

    @Analytics
    public void reportFail(ShrinkResult result) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("FailType", String.valueOf(result));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context)
                    .logEvent("ShrinkFail_Result", params);
        }
    }

    @Analytics
    public void reportFail(ShrinkResult result, String className) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("FailType", String.valueOf(result));
        // String.valueOf turns a null class name into the text "null" rather than failing.
        params.put("ClassName", String.valueOf(className));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context)
                    .logEvent("ShrinkFail_Result", params);
        }
    }

    private Context getContext() {
        return mContext;
    }

}
