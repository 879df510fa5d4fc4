/*
 * One update statement on the folder table sets both last-modified columns to NOT_SYNCED for every
 * folder of the profile's login.
 */
package unnamed;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Forgets when the account's folders were last synced, so that the next load of each folder
 * fetches its whole list instead of asking only for what changed.
 */
public class ResetSyncCommand extends CommandStatusUtils<MailboxContext, MailBoxFolder, Integer> {

    private static final long NOT_SYNCED = 1L;

    public ResetSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, MailBoxFolder.class, mailboxContext);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
        update.updateColumnValue(MailBoxFolder.COL_NAME_MESSAGES_LAST_MODIFIED, NOT_SYNCED);
        update.updateColumnValue(MailBoxFolder.COL_NAME_THREADS_LAST_MODIFIED, NOT_SYNCED);
        // The update is limited by the account column, so other accounts' folders keep their
        // values.
        update.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().getProfile().getLogin());
        // The response carries the number of updated rows, which is 0 when the account has no
        // folders.
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }
}
