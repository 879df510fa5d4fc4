/*
 * Removes the stored push filter entries for one account and resets the
 * push_filtration_folder_screen preference to false. The preference is written with apply, which
 * saves it asynchronously and does not depend on the delete. The response carries the number of
 * deleted rows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

import unnamed.CommandStatusUtils;

public class CleanPushFolderFiltersInfo extends CommandStatusUtils<String, PushFilterEntity, Integer> {

    public CleanPushFolderFiltersInfo(Context context, String account) {
        super(context, PushFilterEntity.class, account);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterEntity, Integer> request(Dao<PushFilterEntity, Integer> dao) throws SQLException {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean("push_filtration_folder_screen", false).apply();
        DeleteBuilder<PushFilterEntity, Integer> deleteBuilder = dao.deleteBuilder();
        // The params value is the account name itself, so rows belonging to other accounts are
        // kept.
        deleteBuilder.where().eq("account", getParams());
        return new AsyncDbHandler.CommonResponse<PushFilterEntity, Integer>(deleteBuilder.delete());
    }
}
