/*
 * Fetches the representation of one thread in one folder. It first looks the thread up by its _id
 * column. It then uses the thread's generated id to find the representation row with the given
 * folder_id, and answers with a count of 0 or 1.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.CommandStatusUtils;

public class SelectMTRCommand extends CommandStatusUtils<SelectMTRCommand.ThreadFolderParams, MailThreadRepresentation, Integer> {

    public SelectMTRCommand(Context context, ThreadFolderParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        Dao<MailThread, String> daoT = getDao(MailThread.class);
        final MailThread thread = daoT.queryBuilder().where().eq("_id", getParams().threadId).queryForFirst();
        // Without a stored thread there is no generated id to match, so an empty response with
        // count 0 is returned at once.
        if (thread == null) {
            return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(null, 0);
        }
        final MailThreadRepresentation repr = dao.queryBuilder().where()
                .eq("folder_id", getParams().folderId)
                .and()
                .eq("mail_thread", thread.getGeneratedId()).queryForFirst();
        // The count is 1 when a representation was found, and 0 when the thread exists but has no
        // row in that folder.
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(repr, repr == null ? 0 : 1);
    }

    /**
     * Holds the thread's _id value and the folder id; no equals or hashCode is defined here, so
     * instances compare by identity.
     */
    public static class ThreadFolderParams {
        final String threadId;
        final long folderId;

        public ThreadFolderParams(String threadId, long folderId) {
            this.threadId = threadId;
            this.folderId = folderId;
        }
    }
}
