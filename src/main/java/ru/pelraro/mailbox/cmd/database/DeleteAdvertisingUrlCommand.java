/*
 * Deletes every stored advertising URL row whose url column equals the URL of the entity it is
 * given. Database and state errors are caught and returned inside the response instead of being
 * thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@LogConfig(logTag = "DeleteAdvertisingUrlCommand", logLevel = Level.D)
public class DeleteAdvertisingUrlCommand extends CommandStatusUtils<AdvertisingUrl, AdvertisingUrl, Integer> {

    public DeleteAdvertisingUrlCommand(Context context, AdvertisingUrl urlToDelete) {
        super(context, AdvertisingUrl.class, urlToDelete);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> response;
        try {
            // Only the URL of the passed entity is used; its other fields play no part in choosing
            // the rows.
            String url = getParams().getUrl();

            DeleteBuilder<AdvertisingUrl, Integer> builder = dao.deleteBuilder();

            Where<AdvertisingUrl, Integer> where = builder.where();
            where.eq("url", url);
            // Removes all matching rows, not just one. The count that delete() returns is dropped,
            // so the response holds 1 whether zero rows or several matched.
            builder.delete();
            response = new AsyncDbHandler.CommonResponse<>(1);
        } catch (SQLException | IllegalStateException e) {
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }

}
