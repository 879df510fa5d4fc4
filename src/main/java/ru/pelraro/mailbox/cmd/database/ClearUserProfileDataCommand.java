/*
 * Deletes every UserProfileData row whose email column equals the string parameter and returns the
 * number of rows deleted, which is 0 when none match.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandStatusUtils;

public class ClearUserProfileDataCommand extends CommandStatusUtils<String, UserProfileData, String> {

    public ClearUserProfileDataCommand(Context context, String params) {
        super(context, UserProfileData.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        final DeleteBuilder<UserProfileData, String> deleteBuilder = dao.deleteBuilder();
        // Exact equality match: the email stored in the row must equal the parameter exactly.
        deleteBuilder.where().eq("email", getParams());
        int deletedRows = deleteBuilder.delete();
        return new AsyncDbHandler.CommonResponse<UserProfileData, String>(deletedRows);
    }
}
