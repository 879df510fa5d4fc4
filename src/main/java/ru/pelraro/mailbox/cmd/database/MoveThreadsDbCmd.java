/*
 * Moves a set of one account's mail threads from a source folder to a target folder in the local
 * database. Undo data is saved for representation, thread and message rows before they are
 * changed. Each thread's representation row in the source folder is handled in one of two ways. If
 * the thread has no row in the target folder, the row is relabelled with the target folder.
 * Otherwise the two rows are combined: one is deleted and the other ends up in the target folder
 * with summed counters and a joined change payload. Messages are then moved, and the counter
 * changes gathered in a ChangeBatch are applied to folders and to the account unread count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.ChangeBatch;

public class MoveThreadsDbCmd extends BaseThreadsDbCmd<MoveThreadsDbCmd.MoveParams> {

    public MoveThreadsDbCmd(Context context, MoveParams params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> representationDao) throws SQLException {
        // Moving into the same folder changes nothing, so it returns zero affected rows and saves
        // no undo data.
        if (getParams().sourceFolderId == getParams().targetFolderId) {
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        QueryBuilder<MailThreadRepresentation, Integer> rootRepresentationBuilder = queryRepresentationsInIds(getParams().sourceFolderId, buildThreadQueryForIds(getParams().account, getParams().threadIds));
        // Undo is saved for each set of rows (source representations, target representations,
        // threads) before any update below runs.
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, rootRepresentationBuilder);
        List<MailThreadRepresentation> rootRepresentations = rootRepresentationBuilder.query();
        QueryBuilder<MailThreadRepresentation, Integer> targetRepresentationBuilder = queryRepresentationsInIds(getParams().targetFolderId, buildThreadQueryForIds(getParams().account, getParams().threadIds));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, targetRepresentationBuilder);
        List<MailThreadRepresentation> targetRepresentations = targetRepresentationBuilder.query();
        saveUndo("mail_thread", MailThread.class, buildThreadQueryForIds(getParams().account, getParams().threadIds));
        ChangeBatch changes = new ChangeBatch();
        List<Integer> idsToChangeFolder = new ArrayList<>();
        List<ThreadPair> threadsToMove = new ArrayList<>();
        List<ThreadPair> threadsToMerge = new ArrayList<>();
        int affectedRows = 0;
        for (MailThreadRepresentation root : rootRepresentations) {
            MailThreadRepresentation target = findByThreadId(targetRepresentations, root.getMailThread().getId());
            if (target == null) {
                updateCounters(changes, root);
                idsToChangeFolder.add(root.getId());
            } else {
                // The row whose last message id compares lower becomes kept, which is deleted
                // later. The other becomes moved, which stays in the target folder. On a tie the
                // source row is kept and the target row is moved.
                ThreadPair threadPair = pairByLastMessage(root, target);
                // moved lies outside the target folder exactly when the source row won, which is
                // the move case. Otherwise the target row survives and the source row is merged
                // into it. In both branches the counters registered belong to the source row,
                // because moved is root in the first branch and kept is root in the second.
                if (getParams().targetFolderId != threadPair.moved.getFolderId()) {
                    threadsToMove.add(threadPair);
                    updateCounters(changes, threadPair.moved);
                } else {
                    threadsToMerge.add(threadPair);
                    updateCounters(changes, threadPair.kept);
                }
            }
        }

        if (!idsToChangeFolder.isEmpty()) {
            affectedRows += updateRepresentationFolder(representationDao, idsToChangeFolder);
        }
        if (!threadsToMove.isEmpty()) {
            affectedRows += moveRepresentations(representationDao, threadsToMove);
        }
        if (!threadsToMerge.isEmpty()) {
            affectedRows += mergeRepresentations(representationDao, threadsToMerge);
        }
        // Messages are moved only after every representation row is settled. Counter changes reach
        // the folders and the account unread count last, and the returned count sums
        // representation and message rows.
        affectedRows += moveMessages();
        updateFolders(changes, getParams().account);
        updateAccountUnreadCount(getParams().account);
        return new AsyncDbHandler.CommonResponse<>(affectedRows, getUndoInfo());
    }

    // the representation with the older last message comes first
    private ThreadPair pairByLastMessage(MailThreadRepresentation root, MailThreadRepresentation representation) throws SQLException {
        if (representation.getLastMessageId().compareTo(root.getLastMessageId()) < 0) {
            return new ThreadPair(representation, root);
        } else {
            return new ThreadPair(root, representation);
        }
    }

    /**
     * Linear search by thread id. It returns null when the thread has no row in the list, which
     * request treats as the plain folder-change case.
     */
    private MailThreadRepresentation findByThreadId(List<MailThreadRepresentation> representations, String threadId) {
        for (MailThreadRepresentation representation : representations) {
            if (representation.getMailThread().getId().equals(threadId)) {
                return representation;
            }
        }
        return null;
    }

    private int updateRepresentationFolder(Dao<MailThreadRepresentation, Integer> representationDao, List<Integer> ids) throws SQLException {
        // Sets the move bit on "changes" and rewrites the payload so the target folder id is dropped and
        // the source id appended, e.g. target 7 and source 3 turn "7;5;" into "5;3;".
        String changesExpression = BaseThreadsAndMailsDbCmd.buildFlagSql("changes", ChangesBitmask.MOVE_BIT_INDEX, true);
        String changesPayloadExpression = buildRemoveIdExpression("changes_payload", getParams().targetFolderId, getParams().sourceFolderId);
        UpdateBuilder<MailThreadRepresentation, Integer> representationBuilder = representationDao.updateBuilder();
        representationBuilder.updateColumnExpression("changes", changesExpression);
        representationBuilder.updateColumnExpression("changes_payload", changesPayloadExpression);
        representationBuilder.updateColumnValue("folder_id", getParams().targetFolderId);
        representationBuilder.where().in("_id", ids);
        return representationBuilder.update();
    }

    /**
     * Ids of the rows that survive each pair; getKeptIds below gives the rows to delete.
     */
    private static List<Integer> getMovedIds(List<ThreadPair> pairs) {
        List<Integer> movedIds = new ArrayList<>();
        for (ThreadPair pair : pairs) {
            movedIds.add(pair.moved.getId());
        }
        return movedIds;
    }

    private static List<Integer> getKeptIds(List<ThreadPair> pairs) {
        List<Integer> movedIds = new ArrayList<>();
        for (ThreadPair pair : pairs) {
            movedIds.add(pair.kept.getId());
        }
        return movedIds;
    }

    /**
     * Move case: moved is the source-folder row, so its sibling is the target-folder row, and with
     * append true that sibling's payload comes first.
     */
    private int moveRepresentations(Dao<MailThreadRepresentation, Integer> representationDao, List<ThreadPair> pairs) throws SQLException {
        return updateMovedRepresentations(
                representationDao,
                pairs,
                buildSelectFromRepresentation("changes_payload", getParams().targetFolderId, getParams().sourceFolderId),
                true
        );
    }

    /**
     * Merge case: moved is the target-folder row and its sibling is the source-folder row, and
     * with append false the moved row's own payload comes first.
     */
    private int mergeRepresentations(Dao<MailThreadRepresentation, Integer> representationDao, List<ThreadPair> pairs) throws SQLException {
        return updateMovedRepresentations(
                representationDao,
                pairs,
                buildSelectFromRepresentation("changes_payload", getParams().sourceFolderId, getParams().targetFolderId),
                false
        );
    }


    /**
     * Folds each pair's kept row into its moved row in three steps, and their order matters. First
     * the moved row takes summed counters and the joined payload, both read from the kept row
     * through correlated subqueries. Then the kept rows are deleted, and last the moved rows get
     * the move bit and the target folder. Deleting first would leave the subqueries nothing to
     * read. Changing folder_id first would make a moved source row also match its own sibling
     * select. The returned count covers only the delete and the final update.
     */
    private int updateMovedRepresentations(Dao<MailThreadRepresentation, Integer> representationDao, List<ThreadPair> pairs, String changesPayloadExpression, boolean updateChanges) throws SQLException {
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = representationDao.updateBuilder();
        updateCounterColumn(updateBuilder, "length_unread");
        updateCounterColumn(updateBuilder, "length_flagged");
        updateCounterColumn(updateBuilder, "messages_count");
        // Example for a move with target 7 and source 3: sibling payload "7;5;" and own payload
        // "8;" give "5;" || "8;" || "3;", which is "5;8;3;".
        updateBuilder.updateColumnExpression(
                "changes_payload",
                buildChangesPayloadExpression(
                        "changes_payload",
                        getParams().targetFolderId,
                        getParams().sourceFolderId,
                        changesPayloadExpression,
                        updateChanges)
        );
        updateBuilder.where().in("_id", getMovedIds(pairs));
        updateBuilder.update();

        int affectedRows = 0;

        DeleteBuilder<MailThreadRepresentation, Integer> deleteBuilder = representationDao.deleteBuilder();
        deleteBuilder.where().in("_id", getKeptIds(pairs));
        affectedRows += deleteBuilder.delete();
        String changesExpression = BaseThreadsAndMailsDbCmd.buildFlagSql("changes", ChangesBitmask.MOVE_BIT_INDEX, true);

        UpdateBuilder<MailThreadRepresentation, Integer> representationBuilder = representationDao.updateBuilder();
        representationBuilder.updateColumnExpression("changes", changesExpression);
        representationBuilder.updateColumnValue("folder_id", getParams().targetFolderId);
        representationBuilder.where().in("_id", getMovedIds(pairs));
        affectedRows += representationBuilder.update();

        return affectedRows;
    }

    /**
     * Applied to each counter column of the moved rows, so each value is summed in place. For
     * example, 2 unread on the moved row and 3 on the selected row give 5.
     */
    private void updateCounterColumn(UpdateBuilder<MailThreadRepresentation, Integer> builder, String column) throws SQLException {
        builder.updateColumnExpression(
                column,
                buildMinLastExpression(
                        column,
                        getParams().targetFolderId,
                        getParams().sourceFolderId
                )
        );
    }

    /**
     * Undo is saved before the update, and the update uses the same conditions as
     * applyMessagesFilter. Both therefore cover the account's messages of the listed threads that
     * are still in the source folder.
     */
    private int moveMessages() throws SQLException {
        Class<MailMessage> messageClass = MailMessage.class;
        Dao<MailMessage, String> dao = getDao(messageClass);
        saveUndo("mail_message", messageClass, buildMessagesQuery(dao));
        UpdateBuilder<MailMessage, String> builder = dao.updateBuilder();
        builder.updateColumnValue("mFolder", getParams().targetFolderId)
                .where().eq("account", getParams().account)
                .and().eq("mFolder", getParams().sourceFolderId)
                .and().in("mail_thread_id", getParams().threadIds)
                .prepare();
        return builder.update();
    }

    private QueryBuilder<MailMessage, String> buildMessagesQuery(Dao<MailMessage, String> dao) throws SQLException {
        QueryBuilder<MailMessage, String> builder = dao.queryBuilder();
        applyMessagesFilter(builder.where());
        return builder;
    }

    private void applyMessagesFilter(Where<MailMessage, String> where) throws SQLException {
        where.eq("account", getParams().account).and()
                .eq("mFolder", getParams().sourceFolderId).and()
                .in("mail_thread_id", getParams().threadIds);
    }

    /**
     * Records the thread's message and unread counts as leaving the source folder for the target
     * folder; request passes the source-folder row in every case.
     */
    private void updateCounters(ChangeBatch changes, MailThreadRepresentation root) {
        long oldFolderId = getParams().sourceFolderId;
        long newFolderId = getParams().targetFolderId;
        changes.getMessagesCounter().registerMove(root.getMailThread().getId(), oldFolderId, newFolderId, root.getMessagesCount());
        changes.getUnreadCounter().registerMove(root.getMailThread().getId(), oldFolderId, newFolderId, root.getUnreadCount());
    }

    /**
     * kept is the row deleted after its counters and payload are folded into moved; moved is the
     * row left in the target folder.
     */
    static class ThreadPair {
        private final MailThreadRepresentation kept;
        private final MailThreadRepresentation moved;

        public ThreadPair(MailThreadRepresentation kept, MailThreadRepresentation moved) {
            this.kept = kept;
            this.moved = moved;
        }
    }

    /**
     * Correlated scalar subquery: it selects field from the row for the same thread as the row
     * being updated, in folder from, with the folder id written as a quoted literal.
     */
    private static String buildSelectFromRepresentation(String field, long from, long to) {
        return " SELECT rep." + field + " FROM " + "mail_thread_representation" + " AS rep "
                + " WHERE rep.mail_thread = mail_thread_representation.mail_thread AND rep.folder_id = '" + String.valueOf(from) + "' ";
    }

    /**
     * Strips every "removeId;" and appends "addId;".
     */
    private String buildRemoveIdExpression(String column, long removeId, long addId) {
        String idToAdd = String.valueOf(addId) + ";";
        return "( " + buildStripIdExpression(column, removeId) + " || '" + idToAdd + "')";
    }

    /**
     * The payload without every "removeId;". Each id is first wrapped as ";id;" (a leading ";" and
     * every ";" doubled) so only whole ids match, e.g. removing 3 leaves "13;" as it is.
     */
    private static String buildStripIdExpression(String payload, long removeId) {
        String idToRemove = ";" + String.valueOf(removeId) + ";";
        // Trace for payload "3;13;" and removeId 3: doubling and the leading ";" give ";3;;13;;",
        // deleting ";3;" gives ";13;;", undoubling gives ";13;", and SUBSTR from 2 gives "13;".
        return "SUBSTR(REPLACE(REPLACE(';' || REPLACE(" + payload + ", ';', ';;'), '" + idToRemove +  "',  ''), ';;', ';'), 2)";
    }

    /**
     * Joins the sibling's payload and this row's payload, both without "removeId;" (whole ids only,
     * see buildStripIdExpression), then appends "addId;". The append flag decides which of the two
     * comes first.
     */
    private String buildChangesPayloadExpression(String changesPayload, long removeId, long addId, String changesPayloadSelect, boolean append) {
        String idToAdd = String.valueOf(addId) + ";";
        String concat = "(" + buildStripIdExpression("(" + changesPayloadSelect + ")", removeId) + " ";
        String replace = "( " + buildStripIdExpression(changesPayload, removeId) + ") ";
        String first = append ? concat : replace;
        String second = !append ? concat : replace;
        return first + " || " + second + " || '" + idToAdd + "')";
    }

    /**
     * The result is "field + (subquery)". The subquery takes field from the row whose last equals
     * the smallest last among this thread's rows in the target and origin folders.
     */
    private String buildMinLastExpression(String field, long targetFolderId, long originFolderId) {
        String select = "(SELECT rep1." + field + " FROM " + "mail_thread_representation" + " AS rep1 "
                + " WHERE last IN (SELECT MIN(last) FROM "
                + "mail_thread_representation"
                + " AS rep"
                + " WHERE "
                + " rep.mail_thread = mail_thread_representation.mail_thread AND "
                + " rep.folder_id IN ("
                + targetFolderId + ", " + originFolderId + ")"
                + "))";
        return "( " + field + " + " + select + ")";
    }

    /**
     * Equality and hash cover all four fields, with threadIds compared as an ordered list; account
     * and threadIds must be non-null or equals and hashCode throw.
     */
    public static class MoveParams {

        private final String account;
        private final List<String> threadIds;
        private final long sourceFolderId;
        private final long targetFolderId;

        public MoveParams(String account, List<String> threadIds, long sourceFolderId, long targetFolderId) {
            this.account = account;
            this.threadIds = threadIds;
            this.sourceFolderId = sourceFolderId;
            this.targetFolderId = targetFolderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MoveParams that = (MoveParams) o;

            if (sourceFolderId != that.sourceFolderId) return false;
            if (targetFolderId != that.targetFolderId) return false;
            if (!account.equals(that.account)) return false;
            return threadIds.equals(that.threadIds);
        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + threadIds.hashCode();
            // Folds each long into an int by XORing its high and low halves, the same value
            // Long.hashCode gives.
            result = 31 * result + (int) (sourceFolderId ^ (sourceFolderId >>> 32));
            result = 31 * result + (int) (targetFolderId ^ (targetFolderId >>> 32));
            return result;
        }
    }
}
