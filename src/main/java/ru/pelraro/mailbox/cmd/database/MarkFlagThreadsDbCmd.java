/*
 * Flags the selected threads that so far have no flagged messages. request picks the
 * representations whose ids are in the inherited thread query and whose "length_flagged" is 0, and
 * saves undo data for them before any write. Next, the last message of each such thread is flagged
 * if it is not flagged yet, with undo saved for those messages first. Then each representation's
 * flagged count is incremented and the FLAG_SET bit is written into its "changes" column. The
 * response holds the sum of both update counts plus the undo info.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class MarkFlagThreadsDbCmd extends MarkThreadsDbCmd {
    public MarkFlagThreadsDbCmd(Context appContext, MarkThreadsDbCmd.MarkParams params) {
        super(appContext, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao)
            throws SQLException {
        final QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = dao.queryBuilder();
        // Because "length_flagged" must be 0, running again on the same selection skips threads
        // already handled, since their count is then above zero.
        queryBuilder.where().in("_id", createThreadQuery())
                .and().eq("length_flagged", 0);

        // Undo is saved from the builder before it is queried or any row changes, so it reflects
        // the state before the change.
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, queryBuilder);

        final List<MailThreadRepresentation> representations = queryBuilder.query();
        // Message updates run first, and both updates work from the same representation list. For
        // example, with 3 representations of which 2 have an unflagged last message, the result is
        // 2 + 3 = 5.
        int updatedCount = updateMessageFlags(representations) +
                updateRepresentationFlags(representations);
        return new AsyncDbHandler.CommonResponse<>(updatedCount, getUndoInfo());
    }

    private int updateRepresentationFlags(List<MailThreadRepresentation> representations) throws SQLException {
        final ArrayList ids = new ArrayList<>();
        for (MailThreadRepresentation representation : representations) {
            ids.add(representation.getId());
        }
        final String valueName = MarkOperation.FLAG_SET.getMarkableFieldName(MailThreadRepresentation.stub());
        final UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = getThreadRepresentationDao().updateBuilder();
        // Increments the counter inside SQL, so 0 becomes 1. "changes" is rewritten by an
        // expression that buildFlagSql builds from the FLAG_SET bit index and true.
        updateBuilder.updateColumnExpression(valueName, " ( " + valueName + " + 1 )");
        updateBuilder.updateColumnExpression("changes",
                BaseThreadsAndMailsDbCmd.buildFlagSql("changes", MarkOperation.FLAG_SET.getBitIndex(), true));
        updateBuilder.where().in("_id", ids);
        return updateBuilder.update();
    }

    private int updateMessageFlags(List<MailThreadRepresentation> representations) throws SQLException {
        final List<String> ids = new ArrayList<>();
        for (MailThreadRepresentation representation : representations) {
            ids.add(representation.getLastMessageId());
        }

        final QueryBuilder<MailMessage, Integer> message = queryUnflaggedMessages(ids);
        // Saves undo for the messages that are still unflagged, before the update below alters
        // them.
        saveUndo("mail_message", MailMessage.class, message);

        final String valueName = MarkOperation.FLAG_SET.getMarkableFieldName(MailMessage.stub());
        final UpdateBuilder<MailMessage, Integer> updateBuilder = getMessageDao().updateBuilder();
        updateBuilder.updateColumnValue(valueName, true);
        // The unflagged query is reused as a subquery narrowed to "_id", so only messages still
        // unflagged get the flag. selectColumns is applied after saveUndo has already used the
        // builder.
        updateBuilder.where().in("_id", message.selectColumns("_id"));
        return updateBuilder.update();
    }

    private QueryBuilder<MailMessage, Integer> queryUnflaggedMessages(Collection<String> messageIds) throws SQLException {
        final QueryBuilder<MailMessage, Integer> messages = getMessageDao().queryBuilder();
        messages.where().in("_id", messageIds).and().eq("is_flagged", false);
        return messages;
    }
}
