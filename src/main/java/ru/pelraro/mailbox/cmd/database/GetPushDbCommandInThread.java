/*
 * Selects new-mail push records of one profile that belong to a given thread, on the DATABASE
 * pool. The base builds the profile condition and this class appends the thread match.
 * ThreadIdParams carries the thread id as a string next to the profile id.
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
public class GetPushDbCommandInThread<B extends StatementBuilder<NewMailPush, String>> extends PushDbCommandBase<GetPushDbCommandInThread.ThreadIdParams, B> {

    public GetPushDbCommandInThread(Context context, ThreadIdParams params, PushDbSource<NewMailPush, String, B> pushDB) {
        super(context, params, pushDB);
    }

    @Override
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        // The thread clause is ANDed onto the profile clause, so a thread id that also occurs
        // under another profile does not match.
        return buildProfileWhere()
                .and()
                .eq("thread_id", getParams().threadId);
    }

    public static class ThreadIdParams extends ProfileParams {

        private final String threadId;

        public ThreadIdParams(String profileId, String threadId) {
            super(profileId);
            this.threadId = threadId;
        }
    }

}
