/*
 * Inserts or updates an advertising content row keyed by its location. request looks up the first
 * row whose location matches the params; if one exists the params are mapped onto it and it is
 * updated, otherwise createContent supplies a fresh instance that receives the mapped params and
 * is inserted. Both paths return a response holding the saved entity and a count of 1. Subclasses
 * must implement createContent and may override either save hook.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.D, logTag = "UpdatePubNativeResultCommand")
public abstract class UpdatePubNativeResultCommand<T extends AdvertisingContent<T>> extends CommandStatusUtils<T, T, Long> {
    public UpdatePubNativeResultCommand(Context context, @NonNull T params) {
        // The entity class is taken from the runtime class of params, so the DAO works on the
        // concrete subtype passed in.
        super(context, (Class<T>) params.getClass(), params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, Long> request(Dao<T, Long> dao) throws SQLException {
        // Only the first match is used; other rows with the same location are left untouched.
        T existingContent = dao.queryBuilder()
                .where()
                .eq("location", getParams().getLocation())
                .queryForFirst();
        if (existingContent != null) {
            return handleExistingContent(dao, existingContent);
        } else {
            return handleMissingContent(dao);
        }
    }

    @NonNull
    protected AsyncDbHandler.CommonResponse<T, Long> handleMissingContent(Dao<T, Long> dao) throws SQLException {
        T content = createContent();
        content.mapFrom(getParams(), content);
        saveNewContent(dao, content);
        return new AsyncDbHandler.CommonResponse<T, Long>(content, 1);
    }

    @NonNull
    protected AsyncDbHandler.CommonResponse<T, Long> handleExistingContent(Dao<T, Long> dao, T existingContent) throws SQLException {
        existingContent.mapFrom(getParams(), existingContent);
        saveExistingContent(dao, existingContent, getParams());
        return new AsyncDbHandler.CommonResponse<T, Long>(existingContent, 1);
    }

    protected void saveNewContent(Dao<T, Long> dao, T newContent) throws SQLException {
        dao.create(newContent);
    }

    /**
     * The params are passed so an override can compare them with the stored row.
     */
    protected void saveExistingContent(Dao<T, Long> dao, T existingContent, T params) throws SQLException {
        dao.update(existingContent);
    }

    protected abstract T createContent();
}
