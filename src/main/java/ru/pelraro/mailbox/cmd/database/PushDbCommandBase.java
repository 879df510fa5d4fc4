/*
 * Base for database commands on NewMailPush rows that run on the DATABASE pool. The base executor
 * asks getWhere for its filter, and this class delegates that to each subclass's buildWhere.
 * buildProfileWhere gives subclasses a ready filter on the profile_id from their ProfileParams.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.push.NewMailPush;

import unnamed.DaoSource;

@ExecutionPool(pool = "DATABASE")
public abstract class PushDbCommandBase<T extends PushDbCommandBase.ProfileParams, B extends StatementBuilder<NewMailPush, String>>
        extends BaseRequestExecutorDbCmd<T, NewMailPush, String, B> {

    private final DaoSource<NewMailPush, String, B> dataSource;

    public PushDbCommandBase(Context context, T params,  DaoSource<NewMailPush, String, B> dataSource) {
        super(context,  NewMailPush.class, params, dataSource);
        this.dataSource = dataSource;
    }

    /**
     * Starts from the statement builder of the same data source handed to the base class;
     * subclasses can chain further conditions onto the returned where.
     */
    protected Where<NewMailPush, String> buildProfileWhere() throws SQLException {
        Where<NewMailPush, String> where = dataSource.getStatementBuilder().where();
        where.eq("profile_id", getParams().getProfileId());
        return where;
    }

    @Override
    protected Where<NewMailPush, String> getWhere() throws SQLException {
        return buildWhere();
    }

    protected abstract Where<NewMailPush, String> buildWhere() throws SQLException;

    public static class ProfileParams {
        private final String profileId;

        public ProfileParams(String profileId) {
            this.profileId = profileId;
        }

        public String getProfileId() {
            return profileId;
        }
    }
}
