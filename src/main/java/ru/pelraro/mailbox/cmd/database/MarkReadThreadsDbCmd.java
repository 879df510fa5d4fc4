/*
 * Marks the selected thread representations read or unread and keeps their unread counters in
 * step. For each representation, request gets the number of changed messages from computeDelta,
 * turns it into the unread change with adjustDelta, and signs it with signDelta. It then applies
 * the result with applyUnreadDelta and sets the operation's bit in the local changes bitmask when
 * the count moved. Finally it saves the row and records the signed change per thread and folder in
 * a ChangeBatch. After the loop the batch goes to updateFolders and the account unread count is
 * refreshed. Undo is saved for each query before its rows change.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.ChangeBatch;

public class MarkReadThreadsDbCmd extends MarkThreadsDbCmd {

    public MarkReadThreadsDbCmd(Context context, MarkThreadsDbCmd.MarkParams params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao)
            throws SQLException {
        // Read once here for the bitmask bit. The helper methods read the operation from the
        // params again themselves.
        final MarkOperation markOperation = getParams().getOperation();
        ChangeBatch changeBatch = new ChangeBatch();
        // Sums changed messages, saved representation rows and updated folder rows, so it counts
        // writes, not threads.
        int rowsModified = 0;
        final QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = queryByIds(dao);
        // Undo for the representations is saved before the loop modifies any of them.
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, queryBuilder);
        for (MailThreadRepresentation representation : queryBuilder.query()) {
            int valueToChange = computeDelta(representation);
            rowsModified += valueToChange;
            // Worked example for UNREAD_UNSET with an unread count of 3 and 2 messages changed:
            // computeDelta gives 2, adjustDelta gives 3, signDelta gives -3, and the count ends at
            // 0.
            final int adjusted = adjustDelta(representation, valueToChange);
            final boolean unreadCountWasChanged = applyUnreadDelta(representation, signDelta(adjusted));
            // The bit is set only when the count really moved. For example, UNREAD_SET on a thread
            // with count 2 adjusts to 0 and leaves the bitmask alone.
            if (unreadCountWasChanged) {
                representation.setLocalChangesBitmask(
                        new ChangesBitmask.Builder(representation.getLocalChangesBitmask())
                                .setBit(markOperation.getBitIndex(), true)
                                .build()
                                .getValue());
            }
            // The representation is saved even when its count did not change, and that row count
            // is added as well.
            rowsModified += getThreadRepresentationDao().update(representation);
            // The batch receives the signed value, which is 0 for any operation other than the two
            // unread ones.
            changeBatch.getChanges()
                    .add(
                            representation.getMailThread().getId(),
                            representation.getFolderId(),
                            signDelta(adjusted));
        }
        // Folder counters are updated from the whole batch after the loop, and the account count
        // is refreshed after that.
        rowsModified += updateFolders(changeBatch, getParams().getAccount());
        updateAccountUnreadCount(getParams().getAccount());
        return new AsyncDbHandler.CommonResponse<>(rowsModified, getUndoInfo());
    }

    private QueryBuilder<MailThreadRepresentation, Integer> queryByIds(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> representationQuery = dao.queryBuilder();
        // No account condition is added here; the selection comes entirely from the inherited
        // createThreadQuery.
        representationQuery.where().in("_id", createThreadQuery());
        return representationQuery;
    }

    /**
     * For UNREAD_SET, a nonzero delta is kept, and 0 becomes 1 only when the thread shows no
     * unread messages. A thread whose last message was already unread but whose count is 0
     * therefore ends at 1. For UNREAD_UNSET, the message count is replaced by the whole current
     * unread count, so the count reaches 0 after signing. Other operations pass the delta through
     * unchanged.
     */
    protected int adjustDelta(MailThreadRepresentation thread, int delta) {
        switch (getParams().getOperation()) {
            case UNREAD_SET:
                if (delta == 0) {
                    delta = thread.getUnreadCount() == 0 ? 1 : 0;
                }
                break;
            case UNREAD_UNSET:
                delta = thread.getUnreadCount();
                break;
            default:
                break;
        }
        return delta;
    }

    /**
     * UNREAD_SET touches only the thread's last message and yields 0 or 1. UNREAD_UNSET updates
     * every matching message of the thread in the folder and yields the number of updated rows.
     * Any other operation gives 0 and writes nothing.
     */
    protected int computeDelta(MailThreadRepresentation mailThread) throws SQLException {
        int delta = 0;
        final MarkOperation operation = getParams().getOperation();
        switch (operation) {
            case UNREAD_SET:
                delta = applyOperationToMessage(mailThread, operation);
                break;
            case UNREAD_UNSET:
                delta = updateMessagesForOperation(operation, mailThread);
                break;
        }
        return delta;

    }

    /**
     * Saves undo for the thread's messages that still differ from the operation result, then sets
     * them all in one UPDATE with the same conditions. The return value is the number of rows
     * changed.
     */
    private int updateMessagesForOperation(MarkOperation operation,
                                           MailThreadRepresentation mailThread) throws SQLException {
        // The column name is resolved by the operation against a MailMessage stub rather than
        // written here.
        final String valueName = operation.getMarkableFieldName(MailMessage.stub());
        final Dao messageDao = getDao(MailMessage.class);

        final QueryBuilder<MailMessage, Integer> messages =
                buildUnmarkedMessagesQuery(messageDao,
                        buildFolderMessagesQuery(mailThread),
                        valueName,
                        operation);

        saveUndo("mail_message", MailMessage.class, messages);

        final UpdateBuilder<MailMessage, Integer> updateBuilder = messageDao.updateBuilder();
        // The value written and the ne filter both come from getOperationResult, so messages
        // already holding the result are neither rewritten nor counted.
        updateBuilder.updateColumnValue(valueName, getParams().getOperation().getOperationResult());
        // A fresh folder query serves as the subquery and is narrowed to "id", since in() with a
        // subquery needs a single selected column.
        updateBuilder
                .where()
                .in("id", buildFolderMessagesQuery(mailThread).selectColumns("id"))
                .and()
                .ne(valueName, operation.getOperationResult());
        return updateBuilder.update();
    }

    /**
     * The returned builder is used only to save undo data; the update builds its own conditions.
     */
    private QueryBuilder<MailMessage, Integer> buildUnmarkedMessagesQuery(Dao<MailMessage, Integer> dao,
                                                                          QueryBuilder<MailMessage, Integer> folderMessages,
                                                                          String valueName,
                                                                          MarkOperation operation) throws SQLException {
        final QueryBuilder<MailMessage, Integer> messages = dao.queryBuilder();
        restrictUnmarked(messages.where(), folderMessages, valueName, operation);
        return messages;
    }

    private void restrictUnmarked(Where<MailMessage, Integer> where,
                                  QueryBuilder<MailMessage, Integer> folderMessages,
                                  String valueName,
                                  MarkOperation operation) throws SQLException {
        where.in("id", folderMessages.selectColumns("id"));
        where.and().ne(valueName, operation.getOperationResult());
    }

    /**
     * Loads the last message by id and account and saves undo for it. operation.setValue then
     * changes it in memory, and the message is written only when setValue reports a change. A
     * missing message or an unchanged value gives 0.
     */
    protected int applyOperationToMessage(MailThreadRepresentation mailThread,
                                          MarkOperation operation) throws SQLException {
        int updateCount = 0;
        final QueryBuilder<MailMessage, Integer> messagesQuery = buildLastMessageQuery(mailThread);
        saveUndo("mail_message", MailMessage.class, messagesQuery);
        MailMessage lastMessage = messagesQuery.queryForFirst();

        if (lastMessage != null) {
            final boolean changeValue = operation.setValue(lastMessage);
            if (changeValue) {
                updateCount += getMessageDao().update(lastMessage);
            }
        }
        return updateCount;
    }

    private QueryBuilder<MailMessage, Integer> buildLastMessageQuery(MailThreadRepresentation mailThread) throws
            SQLException {
        final QueryBuilder<MailMessage, Integer> messagesQuery = getMessageDao().queryBuilder();
        // The account condition is added alongside the id, so a message with that id under another
        // account is not touched.
        messagesQuery.where().eq("_id", mailThread.getLastMessageId()).and().eq("account",
                getParams().getAccount());
        return messagesQuery;
    }

    private QueryBuilder<MailMessage, Integer> buildFolderMessagesQuery(MailThreadRepresentation mailThread) throws
            SQLException {
        final QueryBuilder<MailMessage, Integer> messagesQuery = getMessageDao().queryBuilder();
        // The folder comes from the params, not from the representation's own folder id, while the
        // thread id comes from the representation's MailThread.
        messagesQuery.where().eq("mFolder", getParams().getFolderId()).and()
                .eq("mail_thread_id", mailThread.getMailThread().getId()).and()
                .eq("account", getParams().getAccount());
        return messagesQuery;
    }

    /**
     * UNREAD_SET keeps the value positive, UNREAD_UNSET negates it, and any other operation
     * becomes 0, so the counts stay unchanged.
     */
    protected int signDelta(int valueToChange) {
        switch (getParams().getOperation()) {
            case UNREAD_SET:
                break;
            case UNREAD_UNSET:
                valueToChange = -valueToChange;
                break;
            default:
                valueToChange = 0;
        }
        return valueToChange;
    }

    /**
     * Reports whether the count actually changed. A zero delta leaves it untouched and returns
     * false, while 3 plus -3 gives 0 and returns true.
     */
    protected boolean applyUnreadDelta(MailThreadRepresentation representation, int valueToChange) throws SQLException {
        final int oldUnreadCount = representation.getUnreadCount();
        if (valueToChange != 0) {
            representation.setUnreadCount(representation.getUnreadCount() + valueToChange);
        }
        return (oldUnreadCount != representation.getUnreadCount());
    }
}
