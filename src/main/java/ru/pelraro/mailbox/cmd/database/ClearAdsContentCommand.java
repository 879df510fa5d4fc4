/*
 * Empties every table that holds advertising data, running in the DATABASE pool. The dao passed to
 * request is not used, and each class in classes is cleared through its own DAO's connection
 * source with TableUtils.clearTable. The response is the sum of the counts clearTable returns for
 * the six tables.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class ClearAdsContentCommand extends CommandStatusUtils<Object, BannersContent, Integer> {

    /**
     * A fixed list of six entity classes, and only the tables of classes listed here are cleared.
     */
    private final List<Class<?>> classes;

    public ClearAdsContentCommand(Context context, Object params) {
        super(context, BannersContent.class, params);
        classes = Arrays.asList(AdvertisingBanner.class, AdvertisingSettingsImpl.class,
                AdsProvider.class, AdsStatistic.class, BannersContent.class, Interstitial.class);
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao) throws SQLException {
        int result = 0;
        for (Class<?> clz : classes) {
            // If clearing a table throws SQLException, the loop stops and the tables after it in
            // the list are left untouched.
            result += TableUtils.clearTable(getDao(clz).getConnectionSource(), clz);
        }
        return new AsyncDbHandler.CommonResponse<BannersContent, Integer>(result);
    }
}
