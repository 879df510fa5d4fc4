/*
 * Base for commands that load one advertising content row for a location, with Params choosing the
 * entity class, and so the table, from the ad type. request returns the first row whose location
 * matches, or a zero count when there is none. Before returning a found row it passes the row to
 * onContentLoaded for subclasses to act on. Subclass instances are made through
 * Params.createSelectCmd.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.D, logTag = "SelectAdsContentCommand")
public abstract class SelectAdsContentCommand<RESULT extends AdvertisingContent<RESULT>> extends
        CommandStatusUtils<SelectAdsContentCommand.Params, RESULT, Integer> {

    /**
     * getDataClass runs here, so an unknown type throws IllegalStateException during construction,
     * outside the catch in request.
     */
    SelectAdsContentCommand(Context context, Params<RESULT> params) {
        super(context, params.getDataClass(), params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<RESULT, Integer> request(Dao<RESULT, Integer> dao) {
        // SQLException and IllegalStateException, including ones raised by onContentLoaded, come
        // back inside the response instead of being thrown.
        try {
            RESULT content = loadContent(dao);
            if (content == null) {
                return new AsyncDbHandler.CommonResponse<>(0);
            }
            onContentLoaded(content);
            return new AsyncDbHandler.CommonResponse<>(content, 1);
        } catch (SQLException | IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    void onContentLoaded(RESULT content) throws SQLException {
        // empty by default

    }

    private RESULT loadContent(Dao<RESULT, Integer> dao) throws SQLException {
        List<RESULT> list = dao.queryBuilder().where()
                .eq("location", getParams().mLocation)
                .query();
        // Only the first matching row is used; any further rows for the same location are ignored.
        return list.isEmpty() ? null : list.get(0);
    }

    public abstract static class Params<T extends AdvertisingContent<T>> implements Serializable {
        private static final long serialVersionUID = 6247144948637651065L;
        private final Advertising.Type mType;
        private final Advertising.Location mLocation;

        Params(Advertising.Type type, Advertising.Location location) {
            mType = type;
            mLocation = location;
        }

        /**
         * Maps BANNERS to BannersContent and INTERSTITIAL to Interstitial; the casts are
         * unchecked, so T must match the chosen type.
         */
        Class<T> getDataClass() {
            switch (mType) {
                case BANNERS:
                    return (Class<T>) BannersContent.class;
                case INTERSTITIAL:
                    return (Class<T>) Interstitial.class;
                default:
                    throw new IllegalStateException("Unknown type " + mType);
            }
        }

        public Advertising.Type getType() {
            return mType;
        }

        public Advertising.Location getLocation() {
            return mLocation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            if (mType != params.mType) return false;
            return mLocation == params.mLocation;
        }

        @Override
        public int hashCode() {
            // type and location must be non-null or hashCode throws.
            int result = mType.hashCode();
            result = 31 * result + mLocation.hashCode();
            return result;
        }

        public abstract SelectAdsContentCommand<T> createSelectCmd(Context appContext);
    }
}
