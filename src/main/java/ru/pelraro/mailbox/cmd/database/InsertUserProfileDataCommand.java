/*
 * Saves a user profile matched by email. A copy of the params takes the id of any stored row with
 * the same email, so createOrUpdate updates that row rather than inserting a second one. The
 * response carries the changed-line count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandStatusUtils;

public class InsertUserProfileDataCommand extends CommandStatusUtils<UserProfileData, UserProfileData, Integer> {
    public InsertUserProfileDataCommand(Context context, UserProfileData params) {
        super(context, UserProfileData.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, Integer> request(Dao<UserProfileData, Integer> dao) throws SQLException {
        UserProfileData profileData = getParams().copy();
        // Only the first match is used if several rows share the email.
        UserProfileData persistProfileData = dao.queryBuilder().where().eq("email", profileData.getEmail()).queryForFirst();
        if(persistProfileData != null) {
            profileData.setId(persistProfileData.getId()); // reuse unique id
        }
        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(profileData);
        return new AsyncDbHandler.CommonResponse<>(status.getNumLinesChanged());
    }
}
