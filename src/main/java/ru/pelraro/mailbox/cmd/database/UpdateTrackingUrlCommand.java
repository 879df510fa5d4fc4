/*
 * Writes the given advertising URL object back to its row with a plain update. Success gives a
 * response with 1, while an SQLException or IllegalStateException is wrapped into the response
 * instead of being thrown.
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
@LogConfig(logLevel = Level.D, logTag = "IncrementTrackingUrlAttemptCountCommand")
public class UpdateTrackingUrlCommand extends CommandStatusUtils<AdvertisingUrl, AdvertisingUrl, Integer> {
    public UpdateTrackingUrlCommand(Context context, AdvertisingUrl params) {
        super(context, AdvertisingUrl.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        try {
            // The update targets the row whose id matches the params object, so the object must
            // already be stored.
            dao.update(getParams());
            return new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(1);
        } catch (SQLException | IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(e);
        }
    }
}
