/*
 * Turns a new-mail push into stored rows: a MailMessage, the folder's unread count, and the thread
 * and its per-folder representation. request builds the message with MailMessageFactory and
 * inserts it only if no row with its account and id exists; it raises the folder's unread count
 * only for a newly inserted message. For a message with a thread id, it makes sure a thread and a
 * representation exist, raises their message counts, then points the representation at this
 * message and marks it unread. Representations are looked up by the push's folder id and the
 * thread's generated id.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.push.NewMailPush;

import unnamed.CommandStatusUtils;
import unnamed.MailMessageFactory;

public class InsertMailMessageFromPushCommand extends CommandStatusUtils<NewMailPush, MailMessage, Integer> {
    public InsertMailMessageFromPushCommand(Context context, NewMailPush params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        MailMessageFactory factory = new MailMessageFactory(getContext());
        MailMessage message = factory.create(getParams());
        // The stored state is captured before the insert and gates every counter increment below,
        // so a repeated push adds no unread or message counts.
        boolean isMessageStored = isMessageStored(dao, message);
        if (!isMessageStored) {
            dao.create(message);
        }
        Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
        // Looked up before any creation, so isRepresentationCreated is true when a representation
        // already existed. It is null when the message has no thread id or its thread row is
        // missing.
        MailThreadRepresentation representation = findThreadRepresentation(representationDao, message);
        boolean isRepresentationCreated = representation != null;
        if (!isMessageStored) {
            incrementFolderUnread(getDao(MailBoxFolder.class), message.getFolderId(), message.getAccountName());
        }
        if (message.getMailThreadId() != null) {
            if (!isRepresentationCreated) {
                representation = createThreadRepresentation(representationDao, message);
            }
            // The count update runs before the last message is replaced, so it compares against
            // the previous last message id.
            updateThread(representationDao, message, isMessageStored, isRepresentationCreated);
            updateRepresentationLastMessage(representationDao, representation, message);
        }
        // The response always reports 1, whether or not anything was inserted.
        return new AsyncDbHandler.CommonResponse<>(message, 1);
    }

    /**
     * Does nothing when no folder matches the id and account; otherwise unread 4 becomes 5.
     */
    private void incrementFolderUnread(Dao<MailBoxFolder, Object> dao, long folderId, String accountName) throws SQLException {
        MailBoxFolder folder = findFolder(dao, folderId, accountName);
        if (folder != null) {
            int unread = folder.getUnreadMessagesCount();
            folder.setUnreadMessagesCount(unread + 1);
            dao.update(folder);
        }
    }

    /**
     * Increments the thread and representation counts only for a new message. Even then, it does
     * so only if the representation did not exist before the call or its last message id differs
     * from this message's id. For example, a new message in a fresh thread takes both counts from
     * 0 to 1.
     */
    private void updateThread(Dao<MailThreadRepresentation, Object> representationDao, MailMessage message,
                              boolean isMessageStored, boolean isRepresentationCreated) throws SQLException {
        MailThreadRepresentation representation = findThreadRepresentation(representationDao, message);
        String lastMessageId = representation.getLastMessageId();
        if (!isMessageStored && (!isRepresentationCreated || !lastMessageId.equals(message.getId()))) {
            incrementThreadMessagesCount(message);
            incrementRepresentationCount(representationDao, message);
        }
    }

    private boolean isMessageStored(Dao<MailMessage, Integer> dao, MailMessage message) throws SQLException {
        QueryBuilder<MailMessage, Integer> messageBuilder = dao.queryBuilder();
        Where<MailMessage, Integer> messageWhere = messageBuilder.where();
        messageWhere.eq("account", message.getAccountName()).and().eq("_id", message.getId());
        return messageBuilder.queryForFirst() != null;
    }

    /**
     * Reuses the thread row for the message's thread id and account, or creates one with zero
     * messages and the message's priority. It then creates a representation in the message's
     * folder with count 0 and unread set, leaving the increments to updateThread. The thread is
     * refreshed afterwards to reload its stored state.
     */
    private MailThreadRepresentation createThreadRepresentation(Dao<MailThreadRepresentation, Object> dao, MailMessage message) throws SQLException {
        MailThread thread = findThread(message.getMailThreadId(), message.getAccountName());
        if (thread == null) {
            thread = new MailThread();
            thread.setAccountName(message.getAccountName());
            thread.setMessagesCount(0);
            thread.setPriority(message.getPriority());
            thread.setId(message.getMailThreadId());
            Dao<MailThread, Object> threadDao = getDao(MailThread.class);
            threadDao.createOrUpdate(thread);
        }
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(thread);
        representation.setFolderId(message.getFolderId());
        representation.setMessagesCount(0);
        representation.setUnread(true);
        dao.createOrUpdate(representation);
        Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        threadDao.refresh(thread);
        return representation;
    }

    /**
     * Re-queries the representation and adds 1; it must exist, since a null result throws
     * NullPointerException.
     */
    private void incrementRepresentationCount(Dao<MailThreadRepresentation, Object> dao, MailMessage message) throws SQLException {
        MailThreadRepresentation representation = findThreadRepresentation(dao, message);
        int current = representation.getMessagesCount();
        representation.setMessagesCount(current + 1);
        dao.update(representation);
    }

    /**
     * The thread row must already exist; a missing row throws NullPointerException.
     */
    private void incrementThreadMessagesCount(MailMessage message) throws SQLException {
        MailThread thread = findThread(message.getMailThreadId(), message.getAccountName());
        int count = thread.getMessagesCount();
        thread.setMessagesCount(count + 1);
        Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        threadDao.update(thread);
    }

    /**
     * Sets this message as the last one and marks the representation unread; request ignores the
     * returned response.
     */
    private AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> updateRepresentationLastMessage(Dao<MailThreadRepresentation, Object> dao,
                                                                                                             MailThreadRepresentation representation, MailMessage lastMessage) throws SQLException {
        representation.setLastMessage(lastMessage);
        representation.setUnread(true);
        return new AsyncDbHandler.CommonResponse<>(dao.update(representation));
    }

    /**
     * Returns null when the message has no thread id or no thread row matches; otherwise returns
     * the first representation in the push's folder for that thread.
     */
    private MailThreadRepresentation findThreadRepresentation(Dao<MailThreadRepresentation, Object> dao, MailMessage message) throws SQLException {
        MailThreadRepresentation representation = null;
        if (message.getMailThreadId() != null) {
            String threadId = message.getMailThreadId();
            String account = message.getAccountName();
            MailThread thread = findThread(threadId, account);
            if (thread != null) {
                QueryBuilder<MailThreadRepresentation, Object> threadRepresentationQuery = dao.queryBuilder();
                Where<MailThreadRepresentation, Object> where = threadRepresentationQuery.where();
                representation = where.eq("folder_id", getParams().getFolderId()).
                        and().eq("mail_thread", thread.getGeneratedId()).queryForFirst();
            }
        }
        return representation;
    }

    private MailBoxFolder findFolder(Dao<MailBoxFolder, Object> dao, long folderId, String account) throws SQLException {
        QueryBuilder<MailBoxFolder, Object> folderQuery = dao.queryBuilder();
        Where<MailBoxFolder, Object> where = folderQuery.where();
        return where.eq("_id", folderId).and().eq("account", account).queryForFirst();
    }

    private MailThread findThread(String id, String account) throws SQLException {
        return (MailThread) getDao(MailThread.class).queryBuilder().
                where().eq("_id", id).
                and().eq("account", account).queryForFirst();
    }

}
