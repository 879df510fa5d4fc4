/*
 * Moves the listed messages of the current account into a target folder and keeps the per-folder
 * thread representations in step. buildResult first runs collectChanges, which counts each move
 * into a ChangeBatch of unread, flagged and total counters keyed by thread and source/target
 * folder, then sets the change bit and rewrites the folder column. Only if something moved does it
 * group the messages by thread, create missing target-folder representations, and recompute the
 * representations in the target folder and those that pointed at a moved message elsewhere. Every
 * write is preceded by a saveUndo call given a query with the same filter, so that call sees the
 * rows before they change.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ChangeBatch;
import unnamed.MailboxContextParams;

@LogConfig(logLevel = Level.D, logTag = "UpdateMailMessageMove")
public class UpdateMailMessageMove extends UpdateMailMessageBase<UpdateMailMessageMove.Params> {

    public UpdateMailMessageMove(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ChangeBatch buildResult(Dao<MailMessage, Integer> dao) throws SQLException {
        // Message rows are already rewritten when this returns; the thread steps below re-query
        // the messages by id and account, which still matches them after their folder changed.
        final ChangeBatch changes = collectChanges(dao);
        if (changes.hasChanges()) {
            // Messages with no thread id are left out of the map, so their threads get no
            // representation work.
            final Map<String, List<MailMessage>> mailsGroupedByThread = groupMessagesByThread(dao);
            createMissingRepresentations(mailsGroupedByThread);
            final Set<String> threadIds = mailsGroupedByThread.keySet();
            saveThreadUndo(threadIds);
            updateFolderRepresentations(dao, changes, threadIds);
            updateLastMessageRepresentations(dao, changes, threadIds);
        }
        return changes;
    }

    /**
     * Takes two snapshots of mail_thread rows: the account's threads in the set that have no
     * representation in the target folder, and all of the account's threads in the set.
     */
    private void saveThreadUndo(Collection<String> threadIds) throws SQLException {
        final Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        saveUndo("mail_thread", MailThread.class,
                buildThreadsWithoutRepresentationQuery(threadDao, threadIds));
        saveUndo("mail_thread", MailThread.class,
                buildThreadQuery(threadDao, threadIds));
    }

    /**
     * Example: an unread, flagged message in folder 5 moving to folder 7 adds addMove(thread, 5,
     * 7, 1) to all three counters, while a message already in folder 7 adds nothing. If no message
     * changes folder, no row is written and the empty batch makes buildResult skip all thread
     * work.
     */
    protected ChangeBatch collectChanges(Dao<MailMessage, Integer> mailDao) throws SQLException {
        final List<MailMessage> indicatorMessages = queryMessages(mailDao);
        final ChangeBatch batch = new ChangeBatch();
        for (MailMessage message : indicatorMessages) {
            final long from = message.getFolderId();
            final long to = getParams().folderId;
            if (from != to) {
                countMessageChange(batch, message, from, to);
            }
        }
        if (batch.hasChanges()) {
            // Must run before the move: its filter keeps only rows whose folder is not yet the
            // target, so after moveMessagesToFolder it would match nothing and no change bit would
            // be set.
            updateChangesColumn(mailDao);
            moveMessagesToFolder(mailDao);
        }
        return batch;
    }

    /**
     * Selects representations outside the target folder whose last message is one of the moved
     * ids; those folders have lost that message, so each gets a new last message or is removed.
     */
    private void updateLastMessageRepresentations(Dao<MailMessage, Integer> messageDao, ChangeBatch changes, Set<String> threadIds) throws SQLException {
        final Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        final Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
        final QueryBuilder<MailThreadRepresentation, Object> representationBuilder = buildLastMessageQuery(representationDao, buildThreadQuery(threadDao, threadIds));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationBuilder);
        final List<MailThreadRepresentation> representations = representationBuilder.query();
        for (MailThreadRepresentation representation : representations) {
            applyRepresentationChange(messageDao, threadDao, representationDao, representation, changes);
        }
    }

    /**
     * Selects the target-folder representations of the affected threads, including any just
     * created, so their last message is taken from the messages now in that folder.
     */
    private void updateFolderRepresentations(Dao<MailMessage, Integer> messageDao, ChangeBatch changes, Set<String> threadIds) throws SQLException {
        final Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        final Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
        final QueryBuilder<MailThreadRepresentation, Object> representationBuilder = buildFolderRepresentationQuery(representationDao, buildThreadQuery(threadDao, threadIds));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationBuilder);
        final List<MailThreadRepresentation> representations = representationBuilder.query();
        for (MailThreadRepresentation representation : representations) {
            applyRepresentationChange(messageDao, threadDao, representationDao, representation, changes);
        }
    }

    /**
     * Three cases, chosen from the newest message still in the representation's folder and the
     * remaining count. With no message found and a count of 3 plus a folder delta of -2, the sum 1
     * is above zero, so the first requested id is stored as last message. With a count of 3 and a
     * delta of -3 the sum is 0, so the representation is deleted and its thread is reloaded and
     * saved. When a message is found it becomes the last message.
     */
    private void applyRepresentationChange(Dao<MailMessage, Integer> messageDao,
                                           Dao<MailThread, Object> threadDao,
                                           Dao<MailThreadRepresentation, Object> representationDao,
                                           MailThreadRepresentation representation, ChangeBatch changes)
            throws SQLException {
        final MailMessage lastMail = findLatestMessage(representation, messageDao);
        if (lastMail == null && hasRemainingMessages(representation, changes)) {
            //somehow we missed some mail? at least update id
            if (getParams().messages.length > 0) {
                representation.setLastMessageId(getParams().messages[0]);
                representationDao.update(representation);
            }
        } else if (lastMail == null){
            representationDao.delete(representation);
            final MailThread mailThread = representation.getMailThread();
            threadDao.refresh(mailThread);
            threadDao.update(mailThread);
        } else {
            representation.setLastMessage(lastMail);
            representationDao.update(representation);
        }
    }

    /**
     * Sums the stored message count with the batch's delta for this representation's folder; a
     * result of zero or below means the folder holds none of the thread's messages.
     */
    private boolean hasRemainingMessages(MailThreadRepresentation representation, ChangeBatch changes) {
        return representation.getMessagesCount() + changes.getMessageCounter().getFolderDelta(representation.getFolderId()) > 0;
    }

    /**
     * Ordering by _id descending makes the highest id the latest message; the filter limits it to
     * the representation's thread, folder and account.
     */
    private MailMessage findLatestMessage(MailThreadRepresentation representation, Dao<MailMessage, Integer> messageDao) throws SQLException {
        return messageDao.queryBuilder().orderBy("_id", false).where().eq("mail_thread_id",
                representation.getMailThread().getId()).and()
                .eq("mFolder", representation.getFolderId()).and()
                .eq("account", representation.getMailThread().getAccountName()).queryForFirst();
    }

    /**
     * selectColumns turns the thread query into a subquery of thread ids, and the ne filter keeps
     * the target folder out, since updateFolderRepresentations handles that one.
     */
    private QueryBuilder<MailThreadRepresentation, Object> buildLastMessageQuery(Dao<MailThreadRepresentation, Object> dao,
                                                                                 QueryBuilder<MailThread, Object> threadBuilder) throws SQLException {
        final QueryBuilder<MailThreadRepresentation, Object> builder = dao.queryBuilder();
        builder.where().in("last", getParams().messages)
                .and().in("mail_thread",
                        threadBuilder.selectColumns("id"))
                .and().ne("folder_id", getParams().folderId);
        return builder;
    }

    private QueryBuilder<MailThreadRepresentation, Object> buildFolderRepresentationQuery(Dao<MailThreadRepresentation, Object> dao,
                                                                                          QueryBuilder<MailThread, Object> threadBuilder) throws SQLException {
        final QueryBuilder<MailThreadRepresentation, Object> builder = dao.queryBuilder();
        builder.where().in("mail_thread",
                threadBuilder.selectColumns("id"))
                .and().eq("folder_id", getParams().folderId)
                .query();
        return builder;
    }

    /**
     * Limits threads to the current profile's login and the given ids; the result is used both as
     * a query and, through selectColumns, as a subquery.
     */
    private QueryBuilder<MailThread,Object> buildThreadQuery(Dao<MailThread, Object> threadDao, Collection<String> threadIds) throws SQLException {
        final QueryBuilder<MailThread, Object> builder = threadDao.queryBuilder();
        builder.where().eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .and().in("_id", threadIds.toArray());
        return builder;
    }

    /**
     * For each affected thread with no representation in the target folder, builds one from the
     * thread and its moved messages, stores it, then reloads and saves the thread.
     */
    private void createMissingRepresentations(Map<String, List<MailMessage>> mailsGroupedByThread) throws SQLException {
        //now handle situation when we haven't representation for the mail thread
        final Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        final Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
        final QueryBuilder<MailThread, Object> missRepresentation
                = buildThreadsWithoutRepresentationQuery(threadDao, mailsGroupedByThread.keySet());
        for (MailThread thread : missRepresentation.query()) {
            final MailThreadRepresentation representation = new MailThreadRepresentation(thread, mailsGroupedByThread.get(thread.getId()));
            //counters of the new representation start at zero
            representation.setMessagesCount(0);
            representation.setUnreadCount(0);
            representation.setFlaggedCount(0);
            representationDao.create(representation);
            threadDao.refresh(thread);
            threadDao.update(thread);
        }
    }

    @NotNull
    private Map<String, List<MailMessage>> groupMessagesByThread(Dao<MailMessage, Integer> dao) throws SQLException {
        List<MailMessage> result = queryMessages(dao);
        final Map<String, List<MailMessage>> mailsGroupedByThread = new HashMap<String, List<MailMessage>>();
        for (MailMessage message : result) {
            if (message.getMailThreadId() != null) {
                List<MailMessage> messageList = mailsGroupedByThread.get(message.getMailThreadId());
                if (messageList == null) {
                    messageList = new ArrayList<MailMessage>();
                    mailsGroupedByThread.put(message.getMailThreadId(), messageList);
                }
                messageList.add(message);
            }
        }
        return mailsGroupedByThread;
    }

    /**
     * The raw NOT EXISTS clause keeps threads that have no representation row whose folder_id is
     * the target folder and whose mail_thread points at the thread's id; the folder id is
     * formatted with %d because it is a long.
     */
    private QueryBuilder<MailThread, Object> buildThreadsWithoutRepresentationQuery(Dao<MailThread, Object> threadDao, Collection<String> threadIds) throws SQLException {
        final String query = String.format("NOT EXISTS (SELECT * FROM %s WHERE %s.%s = %d AND %s.%s = %s.%s)",
                "mail_thread_representation",
                "mail_thread_representation",
                "folder_id",
                getParams().folderId,
                "mail_thread",
                "id",
                "mail_thread_representation",
                "mail_thread");
        final QueryBuilder<MailThread, Object> threadBuilder = threadDao.queryBuilder();
        threadBuilder.where().eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .and().raw(query)
                .and().in("_id", threadIds);
        return threadBuilder;
    }

    private List<MailMessage> queryMessages(Dao<MailMessage, Integer> dao) throws SQLException {
        return buildMessageQuery(dao).query();

    }

    private QueryBuilder<MailMessage, Integer> buildMessageQuery(Dao<MailMessage, Integer> mailListDao) throws SQLException {
        final QueryBuilder<MailMessage, Integer> queryBuilder = mailListDao.queryBuilder();
        final Where<MailMessage, Integer> where = queryBuilder.where();
        applyMessageFilter(where);
        return queryBuilder;
    }

    /**
     * Shared by the message query, both updates and their snapshots, so each covers the same ids
     * of the current account; it returns the Where so callers can chain further conditions.
     */
    private Where<MailMessage, Integer> applyMessageFilter(Where<MailMessage, Integer> where) throws SQLException {
        return where.in("_id", getParams().messages)
                .and().eq("account", getParams().getMailboxContext().getProfile().getLogin());
    }

    /**
     * Unread and flagged counters change only for messages carrying that state, while the total
     * counter gets one move for every message.
     */
    private void countMessageChange(ChangeBatch batch, MailMessage indicatorMessage, long from, long to) {
        if (indicatorMessage.isUnread()) {
            batch.getUnreadCounter().addMove(indicatorMessage.getMailThreadId(), from, to, 1);
        }
        if (indicatorMessage.isFlagged()) {
            batch.getFlaggedCounter().addMove(indicatorMessage.getMailThreadId(), from, to, 1);
        }
        batch.getMessageCounter().addMove(indicatorMessage.getMailThreadId(), from, to, 1);
    }

    /**
     * The snapshot query and the update use the same filter, so only rows not yet in the target
     * folder are snapshotted and moved; returns the number of rows updated.
     */
    private int moveMessagesToFolder(Dao<MailMessage, Integer> mailListDao) throws SQLException {
        final long to = getParams().folderId;
        final QueryBuilder<MailMessage, Integer> builder = mailListDao.queryBuilder();
        applyMessageFilter(builder.where()).and().ne("mFolder", to);
        saveUndo("mail_message", MailMessage.class, builder);
        final UpdateBuilder<MailMessage, Integer> updateBuilder = mailListDao.updateBuilder();
        applyMessageFilter(updateBuilder.where()).and().ne("mFolder", to);
        updateBuilder.updateColumnValue("mFolder", to);
        return updateBuilder.update();
    }

    private int updateChangesColumn(Dao<MailMessage, Integer> mailListDao) throws SQLException {
        // Expression that sets the bitIndex bit in the changes column.
        final String newChangesExpression = BaseThreadsAndMailsDbCmd.buildFlagSql("changes", getParams().bitIndex, true);

        final long folderId = getParams().folderId;
        final UpdateBuilder<MailMessage, Integer> builder = mailListDao.updateBuilder();
        final QueryBuilder<MailMessage, Integer> query = mailListDao.queryBuilder();
        final Where<MailMessage, Integer> where = applyMessageFilter(builder.where()).and().ne("mFolder", folderId);
        builder.updateColumnExpression("changes", newChangesExpression);
        builder.setWhere(where);
        // The query shares the update's filter, so the snapshot covers exactly the rows about to
        // change.
        query.setWhere(where);
        saveUndo("mail_message", MailMessage.class, query);
        int updated = builder.update();
        // reset drops the filter together with the column expression, so the same filter is set
        // again for the second update.
        builder.reset();
        builder.setWhere(where);
        // clear the other change bits
        final Map<Integer, Boolean> changesMap = new HashMap<Integer, Boolean >();
        // Only the spam, move and unsubscribe bits clear the other two; any other bitIndex produces an empty map and
        // leaves the other bits alone.
        switch (getParams().bitIndex) {
            case ChangesBitmask.SPAM_NOSPAM_BIT_INDEX:
                changesMap.put(ChangesBitmask.MOVE_BIT_INDEX, false);
                changesMap.put(ChangesBitmask.UNSUBSCRIBE_BIT_INDEX, false);
                break;
            case ChangesBitmask.MOVE_BIT_INDEX:
                changesMap.put(ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, false);
                changesMap.put(ChangesBitmask.UNSUBSCRIBE_BIT_INDEX, false);
                break;
            case ChangesBitmask.UNSUBSCRIBE_BIT_INDEX:
                changesMap.put(ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, false);
                changesMap.put(ChangesBitmask.MOVE_BIT_INDEX, false);
                break;
            default:
                break;
        }
        builder.updateColumnExpression("changes", buildFlagsSql("changes", changesMap));
        // The result adds both updates, so three matching rows give 6.
        updated += builder.update();
        return updated;
    }

    /**
     * Holds the target folder, the change bit index and the ids of the messages to move.
     */
    public static class Params extends MailboxContextParams {

        final long folderId;
        final int bitIndex;
        final String[] messages;

        public Params(MailboxContext mailContext, long folderId, int bitIndex, String[] messages) {
            super(mailContext);
            this.folderId = folderId;
            // Copies the array so later changes to the caller's array cannot alter this object or
            // its equality.
            this.messages = Arrays.copyOf(messages, messages.length);
            this.bitIndex = bitIndex;
        }

        /**
         * Equal when the base params are equal and the folder id, bit index and message arrays
         * match element by element.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            final Params params = (Params) o;

            if (bitIndex != params.bitIndex) {
                return false;
            }
            if (folderId != params.folderId) {
                return false;
            }
            if (!Arrays.equals(messages, params.messages)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit folder id into an int by xoring its high and low halves.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + (messages != null ? Arrays.hashCode(messages) : 0);
            result = 31 * result + bitIndex;
            return result;
        }

        @Override
        public String toString() {
            // Prints the folder id and message ids only; the bit index is not included.
            return "folderId=" + folderId + " messages=" + Arrays.toString(messages);
        }
    }
}
