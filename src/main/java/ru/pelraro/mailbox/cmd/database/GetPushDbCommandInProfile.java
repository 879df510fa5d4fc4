/*
 * Selects all new-mail push records of one profile from the supplied push source, on the DATABASE
 * pool, using only the profile condition built by the base class.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.push.NewMailPush;

import unnamed.PushDbSource;

@ExecutionPool(pool = "DATABASE")
public class GetPushDbCommandInProfile<B extends StatementBuilder<NewMailPush, String>> extends PushDbCommandBase<PushDbCommandBase.ProfileParams, B> {

    public GetPushDbCommandInProfile(Context context, ProfileParams params, PushDbSource<NewMailPush, String, B> pushDB) {
        super(context, params, pushDB);
    }

    @Override
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        // The base clause is returned unchanged, so nothing narrows the result beyond the profile.
        return buildProfileWhere();
    }
}
