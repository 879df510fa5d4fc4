/*
 * Loads every stored user profile data row, keyed by string, and returns them in one response. It
 * takes no parameter, so null is passed to the base.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandStatusUtils;

public class GetUserProfileDataCommand extends CommandStatusUtils<Void, UserProfileData, String> {

    public GetUserProfileDataCommand(Context context) {
        super(context, UserProfileData.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        // The query has no filter, so the response holds all rows, or an empty list when none
        // exist.
        return new AsyncDbHandler.CommonResponse<>(dao.queryBuilder().query());
    }
}
