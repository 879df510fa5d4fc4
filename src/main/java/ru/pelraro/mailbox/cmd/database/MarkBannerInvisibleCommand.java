/*
 * Writes each given banner's close timestamp into the row with that banner's id, one UPDATE per
 * banner. On success it returns a response holding 1. An SQLException or IllegalStateException is
 * caught and returned inside the response, so those do not propagate from request.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandStatusUtils;

public class MarkBannerInvisibleCommand extends CommandStatusUtils<AdvertisingBanner[], AdvertisingBanner, Integer> {

    public MarkBannerInvisibleCommand(Context appContext, AdvertisingBanner[] banner) {
        super(appContext, AdvertisingBanner.class, banner);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer> request(Dao<AdvertisingBanner, Integer> dao)
            throws SQLException {
        AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer> response;
        try {
            AdvertisingBanner[] params = getParams();
            // Nothing in this method groups the updates, so a failure partway leaves the earlier
            // banners written. An empty array performs no updates and still yields 1.
            for (AdvertisingBanner param : params) {
                // A new builder is made for each banner, so where clauses from earlier banners do
                // not accumulate.
                UpdateBuilder<AdvertisingBanner, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("close_timestamp", param.getCloseTimestamp())
                        .where().eq("id", param.getId());
                updateBuilder.update();
            }
            response = new AsyncDbHandler.CommonResponse<>(1);
        } catch (SQLException | IllegalStateException e) {
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }
}
