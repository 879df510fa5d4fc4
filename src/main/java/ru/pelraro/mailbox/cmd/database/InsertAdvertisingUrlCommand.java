/*
 * Replaces stored advertising URLs with a given collection and clears ad statistics kept for those
 * URLs. request maps the entries to their URL strings, deletes the existing rows with those URLs,
 * inserts the new entries, then deletes the matching AdsStatistic rows. Success is reported as a
 * count of 1. A SQL or illegal-state failure is returned inside the response instead of thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@LogConfig(logTag = "InsertAdvertisingUrlCommand", logLevel = Level.D)
public class InsertAdvertisingUrlCommand extends CommandStatusUtils<Collection<AdvertisingUrl>, AdvertisingUrl, Integer> {
    public InsertAdvertisingUrlCommand(Context context, Collection<AdvertisingUrl> advertisingUrls) {
        super(context, AdvertisingUrl.class, advertisingUrls);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) {
        try {
            // The URL strings are computed once and reused by both delete steps.
            Collection<String> urls = CollectionUtils.collect(this.getParams(), new UrlTransformer());
            replaceUrls(dao, urls);
            deleteAdsStatistics(urls);
            return new AsyncDbHandler.CommonResponse<>(1);
        } catch (SQLException | IllegalStateException e) {
            // Caught exceptions become the response payload, so callers see a failure in the
            // response rather than as a throw.
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    /**
     * Deleting by URL before creating means re-inserting a stored URL replaces it instead of
     * adding a second row. Rows for URLs outside the collection stay.
     */
    private void replaceUrls(Dao<AdvertisingUrl, Integer> dao, Collection<String> urls) throws SQLException {
        DeleteBuilder<AdvertisingUrl, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().in("url", urls);
        deleteBuilder.delete();
        for (AdvertisingUrl advertisingUrl : this.getParams()) {
            dao.create(advertisingUrl);
        }
    }

    /**
     * Statistics tied to any of the incoming URLs are removed, and other statistics are untouched.
     */
    private void deleteAdsStatistics(Collection<String> urls) throws SQLException {
        Dao<AdsStatistic, Integer> adsDao = getDao(AdsStatistic.class);
        DeleteBuilder<AdsStatistic, Integer> deleteBuilder = adsDao.deleteBuilder();
        deleteBuilder.where().in("url", urls);
        deleteBuilder.delete();
    }

    /**
     * Maps an AdvertisingUrl to its URL string for CollectionUtils.collect. The raw Transformer
     * type passes Object, so transform casts it first.
     */
    static class UrlTransformer implements Transformer {
        private UrlTransformer() {}

        @Override
        public Object transform(Object input) {
            return urlOf((AdvertisingUrl)input);
        }

        public String urlOf(AdvertisingUrl adsUrl) {
            return adsUrl.getUrl();
        }
    }
}
