/*
 * Clears a markable flag on the given threads and their messages, and records undo data for each
 * row it changes. The order is: check access to every folder that holds an affected message, clear
 * the field on matching messages, then update thread representations. In the params' folder,
 * representations get an SQL expression written into `changes` and the field set to 0. In other
 * folders, the field is set to 0, and this second step is skipped when `isOutlawFolder` holds for
 * the params' folder. Each update first passes `saveUndo` a query with the same restriction, so
 * the snapshot covers exactly the rows about to change.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;

public class MarkUnFlagThreadsDbCmd extends MarkThreadsDbCmd {

    public MarkUnFlagThreadsDbCmd(Context context, MarkParams params, MailboxContext mailboxContext) {
        super(context, params, mailboxContext);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> response;
        try {
            // Runs before any write, so an `AccessibilityException` leaves every table untouched
            // and comes back inside the response. An `SQLException` is not caught and propagates
            // to the caller.
            checkAffectedFoldersAccess();
            int result = 0;

            // The number of updated messages is not added to `result`, so the response counts
            // thread-representation rows only.
            updateMessagesUnflagged();
            // Without the `isOutlawFolder` case, the fixed spam, trash, drafts and archive ids are
            // excluded and other folders' representations are also cleared. With it, only
            // representations in the params' folder change, with no folder exclusion.
            if (!MailThreadRepresentation.isOutlawFolder(getParams().getFolderId())) {
                // `result` is still 0 here, so the markable field is written as 0. The count this
                // call returns is then added to `result`.
                result += updateThreadsChanges(result, true);
                result += updateThreadRepresentationFlag(0);
            } else {
                result += updateThreadsChanges(result, false);
            }
            // Carries the summed row count and the undo info gathered by the `saveUndo` calls
            // above.
            response = new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(result, getUndoInfo());
        } catch (AccessibilityException e) {
            e.printStackTrace();
            response = new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(e);
        }

        return response;
    }

    /**
     * `saveUndo` must come first: after the update, the `ne(fieldName, false)` filter matches none
     * of these rows, so the snapshot would be empty.
     */
    private int updateMessagesUnflagged() throws SQLException {
        String fieldName = getParams().getOperation().getMarkableFieldName(MailMessage.stub());
        saveUndo("mail_message", MailMessage.class, buildMessageQuery(fieldName));
        UpdateBuilder<MailMessage, Integer> builder = getMessageDao().updateBuilder();
        Where<MailMessage, Integer> where = builder.updateColumnValue(fieldName, false).where();
        restrictMessageWhere(fieldName, where);
        return builder.update();
    }

    /**
     * Uses the same restriction as the message update, so the undo snapshot and the updated rows
     * are the same set.
     */
    private QueryBuilder<MailMessage, Integer> buildMessageQuery(String fieldName) throws SQLException {
        QueryBuilder<MailMessage, Integer> builder = getMessageDao().queryBuilder();
        Where<MailMessage, Integer> where = builder.where();
        restrictMessageWhere(fieldName, where);
        return builder;
    }

    @NonNull
    private void checkAffectedFoldersAccess() throws SQLException, AccessibilityException {
        QueryBuilder<MailMessage, Integer> builder = getMessageDao().queryBuilder();
        String fieldName = getParams().getOperation().getMarkableFieldName(MailMessage.stub());
        Where<MailMessage, Integer> where = builder.where();
        restrictMessageWhere(fieldName, where);

        Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Integer> folderBuilder = folderDao.queryBuilder();
        folderBuilder.where().in("_id", builder.selectColumns("mFolder"));
        checkFoldersAccess(folderBuilder.query());
    }

    /**
     * Left overridable so a subclass can apply its own check. The first exception thrown by the
     * checker ends the loop and leaves any remaining folders unchecked.
     */
    protected void checkFoldersAccess(List<MailBoxFolder> affectedFolders) throws SQLException, AccessibilityException {
        MailboxAccessChecker mailboxAccessChecker = createAccessChecker();

        for (MailBoxFolder folder : affectedFolders) {
            mailboxAccessChecker.checkFolderAccess(folder);
        }
    }

    @NonNull
    private MailboxAccessChecker createAccessChecker() {
        DataManager dataManager = getAppDataManager();
        return new MailboxAccessChecker(getContext(), getCurrentMailboxContext(), dataManager);
    }

    private DataManager getAppDataManager() {
        return ((MailApplication) getContext().getApplicationContext()).getDataManager();
    }

    /**
     * Used by the access check, the undo snapshot and the update alike. It matches messages of the
     * params' account whose `mail_thread_id` is in the thread ids and whose field is not already
     * false.
     */
    private void restrictMessageWhere(String fieldName, Where<MailMessage, Integer> where) throws SQLException {
        where.eq("account", getParams().getAccount()).and()
                .in("mail_thread_id", getParams().getThreadIds()).and()
                .ne(fieldName, false);
    }


    /**
     * The parameter is the value to write; `request` passes 0. Rows already equal to it are
     * skipped, so repeating the call finds nothing to update or save for undo.
     */
    private int updateThreadRepresentationFlag(int result) throws SQLException {
        MarkOperation operation = getParams().getOperation();
        String fieldName = operation.getMarkableFieldName(MailThreadRepresentation.stub());
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, buildThreadRepresentationQuery(fieldName, result));
        UpdateBuilder<MailThreadRepresentation, Integer> markBuilder = getThreadRepresentationDao().updateBuilder();
        markBuilder.updateColumnValue(fieldName, result);
        Where<MailThreadRepresentation, Integer> markWhere = markBuilder.where();
        restrictThreadRepresentationWhere(markWhere, fieldName, result);

        return markBuilder.update();
    }

    private QueryBuilder<MailThreadRepresentation, Integer> buildThreadRepresentationQuery(String fieldName, int result) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> threadRepres = getThreadRepresentationDao().queryBuilder();
        Where<MailThreadRepresentation, Integer> where = threadRepres.where();
        restrictThreadRepresentationWhere(where, fieldName, result);
        return threadRepres;
    }

    /**
     * Matches representations of the threads in folders other than the params' folder, whose field
     * differs from `result`.
     */
    private void restrictThreadRepresentationWhere(Where<MailThreadRepresentation, Integer> where, String fieldName, int result) throws SQLException {
        // the fixed folder ids below are left out of the update
        where.in("_id", buildThreadsNotInFolderQuery(getParams().getThreadIds(), getParams().getFolderId()).selectColumns("_id")).and()

                .ne("folder_id", MailBoxFolder.FOLDER_ID_SPAM).and()
                .ne("folder_id", MailBoxFolder.FOLDER_ID_TRASH).and()
                .ne("folder_id", MailBoxFolder.FOLDER_ID_DRAFTS).and()
                .ne("folder_id", MailBoxFolder.FOLDER_ID_ARCHIVE).and()
                .ne(fieldName, result);
    }

    /**
     * Turns the account and thread ids into the thread subquery, then keeps only representations
     * outside `folderId`.
     */
    private QueryBuilder<MailThreadRepresentation, Integer> buildThreadsNotInFolderQuery(List<String> threadIds, long folderId) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> threads = getDao(MailThreadRepresentation.class).queryBuilder();
        threads.where()
                .in("mail_thread", buildThreadQuery(threadIds, getParams().getAccount())).and()
                .ne("folder_id", folderId);
        return threads;
    }


    /**
     * Always uses `FLAG_UNSET` for the bit index and the field name, whatever operation the params
     * carry. The `result` argument is the value written to the markable field.
     */
    private int updateThreadsChanges(int result, boolean addAdditionalWhere) throws SQLException {
        MarkOperation operation = MarkOperation.FLAG_UNSET;
        String value = BaseThreadsAndMailsDbCmd.buildFlagSql("changes", operation.getBitIndex(), true);
        String markableFieldName = operation.getMarkableFieldName(MailThreadRepresentation.stub());

        saveUndo("mail_thread_representation", MailThreadRepresentation.class, buildThreadsQuery(addAdditionalWhere));
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = getThreadRepresentationDao().updateBuilder();

        // Written as a raw SQL expression rather than a value, so each row's new `changes` is
        // computed by the database from the expression `buildFlagSql` returns.
        updateBuilder.updateColumnExpression("changes", value);
        updateBuilder.updateColumnValue(markableFieldName, result);
        Where<MailThreadRepresentation, Integer> where = updateBuilder.where();
        restrictThreadsWhere(where, addAdditionalWhere);
        return updateBuilder.update();
    }

    private QueryBuilder<MailThreadRepresentation, Integer> buildThreadsQuery(boolean addAdditionalWhere) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> builder = getThreadRepresentationDao().queryBuilder();
        Where<MailThreadRepresentation, Integer> where = builder.where();
        restrictThreadsWhere(where, addAdditionalWhere);
        return builder;
    }

    /**
     * Limits rows to representations of the threads in the params' folder. With
     * `addAdditionalWhere`, a params' folder equal to one of the four fixed ids matches no rows.
     */
    private void restrictThreadsWhere(Where<MailThreadRepresentation, Integer> where, boolean addAdditionalWhere) throws SQLException {
        where.in("_id", buildThreadRepresentationQueryInThreads(getParams().getThreadIds()).selectColumns("_id"));

        if (addAdditionalWhere) {
            where.and()
                    .ne("folder_id", MailBoxFolder.FOLDER_ID_SPAM).and()
                    .ne("folder_id", MailBoxFolder.FOLDER_ID_TRASH).and()
                    .ne("folder_id", MailBoxFolder.FOLDER_ID_DRAFTS).and()
                    .ne("folder_id", MailBoxFolder.FOLDER_ID_ARCHIVE);
        }
    }

    /**
     * Unlike `buildThreadsNotInFolderQuery`, this keeps only representations in the params'
     * folder.
     */
    private QueryBuilder<MailThreadRepresentation, Integer> buildThreadRepresentationQueryInThreads(List<String> threadIds) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> builder = getDao(MailThreadRepresentation.class).queryBuilder();
        builder.where()
                .in("mail_thread", buildThreadQuery(threadIds, getParams().getAccount())).and()
                .eq("folder_id", getParams().getFolderId());
        return builder;
    }

    /**
     * Matches the given ids against the thread `_id` column but selects the `id` column. The `in`
     * checks on `mail_thread` compare representations against those `id` values.
     */
    private QueryBuilder<MailThread, String> buildThreadQuery(List<String> threadIds, String account) throws SQLException {
        Dao<MailThread, String> threadDao = getDao(MailThread.class);
        QueryBuilder<MailThread, String> builder = threadDao.queryBuilder();
        builder.selectColumns("id").where()
                .eq("account", account).and()
                .in("_id", threadIds);
        return builder;
    }

}
