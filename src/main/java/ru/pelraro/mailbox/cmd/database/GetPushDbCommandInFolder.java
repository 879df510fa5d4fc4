/*
 * Selects new-mail push records of one profile in a given folder, on the DATABASE pool. The
 * statement builder type B comes from the supplied push source, and this class only supplies the
 * condition. FolderIdParams adds the folder id to the profile id.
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
public class GetPushDbCommandInFolder<B extends StatementBuilder<NewMailPush, String>> extends PushDbCommandBase<GetPushDbCommandInFolder.FolderIdParams, B> {

    public GetPushDbCommandInFolder(Context context, FolderIdParams params, PushDbSource<NewMailPush, String, B> pushDB) {
        super(context, params, pushDB);
    }

    @Override
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        // folder_id is compared with the long folderId from FolderIdParams and is ANDed after the
        // profile condition.
        return buildProfileWhere()
                .and()
                .eq("folder_id", getParams().folderId);
    }

    public static class FolderIdParams extends ProfileParams {
        private final long folderId;

        public FolderIdParams(String profileId, long folderId) {
            super(profileId);
            this.folderId = folderId;
        }
    }

}
