/*
 * Reads every stored AdvertisingUrl row in one query and returns them as a list, running on the
 * DATABASE pool.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.D, logTag = "SelectAllTrackingUrlsCommand")
public class SelectAllTrackingUrlsCommand extends CommandStatusUtils<Void, AdvertisingUrl, Integer> {

    public SelectAllTrackingUrlsCommand(Context context, Void params) {
        super(context, AdvertisingUrl.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        // Query failures, either SQLException or IllegalStateException, are returned inside the
        // response rather than thrown; an empty table gives an empty list.
        try {
            return new AsyncDbHandler.CommonResponse<>(dao.queryBuilder().query());
        } catch (SQLException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        } catch (IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }
}
