/*
 * Copies mailbox data from one SQLite database into another and reports the outcome as a
 * TransferResult instead of throwing. First, each listed entity whose table exists in the source
 * is copied wholesale by attaching the source file to the target connection and running INSERT ...
 * SELECT over the target table's columns. Then, per profile and folder, the newest messages, their
 * contents with attachments, and the threads shown in that folder are read through ORMLite DAOs
 * and created in the target. Bulk copying runs before the message pass, and the first failure ends
 * the run with Failed.
 */
package ru.pelraro.mailbox.content.update;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteDatabases;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "TransferImpl")
public class TransferImpl implements Transfer<TransferResult, SqliteHelper> {

    /**
     * Cap applied per folder, both to messages and to thread representations read from the source.
     */
    public static final int LIMIT = 100;

    /**
     * Types written by the per-profile message pass; the constructor removes them from the
     * bulk-copy list so they are not also copied table to table.
     */
    private static final Set<Class<?>> sMutableEntities = new LinkedHashSet<>();

    static {
        sMutableEntities.add(MailMessage.class);
        sMutableEntities.add(MailMessageContent.class);
        sMutableEntities.add(MailThread.class);
        sMutableEntities.add(MailThreadRepresentation.class);
        sMutableEntities.add(Attach.class);
        sMutableEntities.add(AttachLink.class);
        sMutableEntities.add(AttachCloud.class);
    }

    /**
     * Entity types copied table to table by basicTransfer, in the iteration order of the set given
     * to the constructor.
     */
    private final List<Class<?>> immutableEntities;

    public TransferImpl(Set<Class<?>> immutableEntities) {
        // The caller's set is copied first, so removing the message-related types leaves it
        // unchanged.
        this.immutableEntities = new ArrayList<>(immutableEntities);
        this.immutableEntities.removeAll(sMutableEntities);
    }

    @NotNull
    @Override
    public TransferResult transfer(SqliteHelper dbHelper, SqliteHelper transferDbHelper) {
        TransferResult result;
        try {
            transferImmutableEntities(dbHelper, transferDbHelper);
            transferMailMessages(dbHelper, transferDbHelper);
            result = new TransferResult.Ok();
        } catch (Exception e) {
            result = new TransferResult.Failed(e);
        }
        return result;
    }

    private void transferImmutableEntities(SqliteHelper dbHelper, SqliteHelper transferDbHelper) throws TransferException {
        for (Class<?> immutableEntity : immutableEntities) {
            basicTransfer(immutableEntity, dbHelper, transferDbHelper);
        }
    }

    /**
     * For each profile, each folder owned by its login supplies up to LIMIT messages, and those
     * messages' contents and attachments are written before the messages themselves. Threads from
     * all folders of the profile are gathered into one HashSet, so a thread met in several folders
     * is written once, as far as MailThread's equals and hashCode allow.
     */
    private void transferMailMessages(SqliteHelper dbHelper, SqliteHelper transferDbHelper) throws SQLException, TransferException {
        final List<MailboxProfile> profiles = getAllFromDb(MailboxProfile.class, dbHelper);
        final Dao<MailBoxFolder, Integer> folderDao = dbHelper.getDao(MailBoxFolder.class);
        final Dao<MailMessage, Integer> mailSourceDao = dbHelper.getDao(MailMessage.class);
        final Dao<MailMessage, Integer> mailTargetDao = transferDbHelper.getDao(MailMessage.class);
        final Dao<MailMessageContent, Integer> contentSourceDao = dbHelper.getDao(MailMessageContent.class);
        final Dao<MailThreadRepresentation, Integer> threadRepresentationSourceDao = dbHelper.getDao(MailThreadRepresentation.class);
        final Dao<MailThreadRepresentation, Integer> threadRepresentationTargetDao = transferDbHelper.getDao(MailThreadRepresentation.class);
        final Dao<MailThread, Integer> threadSourceDao = dbHelper.getDao(MailThread.class);
        final Dao<MailThread, Integer> threadTargetDao = transferDbHelper.getDao(MailThread.class);
        for (MailboxProfile profile : profiles) {
            Set<MailThread> mailThreads = new HashSet<>();
            for (MailBoxFolder folder : getFolders(folderDao, profile.getLogin())) {
                List<MailMessage> messages = getMailMessages(mailSourceDao, profile.getLogin(), folder.getId());
                transferContents(transferDbHelper, getMailMessageContent(contentSourceDao, messages, profile.getLogin()));
                mailThreads.addAll(getThreadsFromRepresentationsInFolder(threadSourceDao, threadRepresentationSourceDao, profile.getLogin(), folder.getId()));
                persist(mailTargetDao, messages);
            }
            // Each thread's generated id is set to 0 just before create, so the target database
            // assigns a fresh id rather than reusing the source one.
            persistWithAction(threadTargetDao, mailThreads, new Action<MailThread>() {
                @Override
                public void act(MailThread item) {
                    item.setGeneratedId(0);
                }
            });
            // Representations are written only after every thread of the profile has been created.
            // They come from each thread's own representation list, not from the LIMIT-bounded
            // folder query, and their ids are also zeroed.
            for (MailThread thread : mailThreads) {
                persistWithAction(threadRepresentationTargetDao, thread.getMailThreadRepresentations(), new Action<MailThreadRepresentation>() {
                    @Override
                    public void act(MailThreadRepresentation item) {
                        item.setGeneratedId(0);
                    }
                });
            }
        }
    }

    /**
     * Folders whose account column equals the login, expressed as a one-value IN clause.
     */
    private Collection<MailBoxFolder> getFolders(Dao<MailBoxFolder, Integer> folderDao, String id) throws SQLException {
        List<ValueColumnPair<?>> params = new ArrayList<>();
        params.add(new ValueColumnPair<>(Collections.singletonList(id), "account"));
        return selectByValue(folderDao, params);
    }

    /**
     * Messages of one folder and account, newest first by descending _id, at most LIMIT (100)
     * rows.
     */
    private List<MailMessage> getMailMessages(Dao<MailMessage, Integer> mailSourceDao, String id, long folderId) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = mailSourceDao.queryBuilder();
        queryBuilder.where().eq("mFolder", folderId).and().eq("account", id);
        queryBuilder.orderBy("_id", false);
        queryBuilder.limit(Long.valueOf(LIMIT));
        return queryBuilder.query();
    }

    /**
     * Contents are matched to messages by sharing the same _id, further restricted to the account.
     */
    private Collection<MailMessageContent> getMailMessageContent(Dao<MailMessageContent, Integer> sourceDao, List<MailMessage> messages, String id) throws SQLException {
        Collection<String> messageIds = getIds(messages);
        List<ValueColumnPair<?>> params = new ArrayList<>();
        params.add(new ValueColumnPair<>(messageIds, "_id"));
        params.add(new ValueColumnPair<>(Collections.singletonList(id), "account"));
        return selectByValue(sourceDao, params);
    }

    /**
     * Attachment, link and cloud lists are gathered from the contents before any write. Contents
     * are created first, then each attachment kind in its own batch. A failure throws
     * TransferException naming the entity class that failed.
     */
    private void transferContents(final SqliteHelper dbHelper, final Collection<MailMessageContent> contents) throws SQLException, TransferException {
        Dao<MailMessageContent, Integer> contentTargetDao = dbHelper.getDao(MailMessageContent.class);
        Dao<Attach, Integer> attachTargetDao = dbHelper.getDao(Attach.class);
        Dao<AttachLink, Integer> attachLinkTargetDao = dbHelper.getDao(AttachLink.class);
        Dao<AttachCloud, Integer> attachCloudTargetDao = dbHelper.getDao(AttachCloud.class);
        Collection<Attach> attachments = getAttachmentsFromContent(contents);
        Collection<AttachLink> links = getAttachLinksFromContent(contents);
        Collection<AttachCloud> clouds = getAttachCloudsFromContent(contents);
        persist(contentTargetDao, contents);
        persist(attachTargetDao, attachments);
        persist(attachLinkTargetDao, links);
        persist(attachCloudTargetDao, clouds);
    }

    /**
     * Flattens every content's attachment list into one list; duplicates are kept.
     */
    private Collection<Attach> getAttachmentsFromContent(Collection<MailMessageContent> contents) {
        List<Attach> list = new ArrayList<>();
        for (MailMessageContent content : contents) {
            list.addAll(content.getAttachList());
        }
        return list;
    }

    private Collection<AttachLink> getAttachLinksFromContent(Collection<MailMessageContent> contents) {
        List<AttachLink> list = new ArrayList<>();
        for (MailMessageContent content : contents) {
            list.addAll(content.getAttachLinksList());
        }
        return list;
    }

    private Collection<AttachCloud> getAttachCloudsFromContent(Collection<MailMessageContent> contents) {
        List<AttachCloud> list = new ArrayList<>();
        for (MailMessageContent content : contents) {
            list.addAll(content.getAttachmentsCloud());
        }
        return list;
    }

    /**
     * One thread per representation, so a thread with several matching representations appears
     * more than once; the caller's set collapses these.
     */
    private Collection<MailThread> getThreadsFromRepresentationsInFolder(Dao<MailThread, Integer> threadSourceDao,
                                                                         Dao<MailThreadRepresentation, Integer> threadRepresentationSourceDao,
                                                                         String id, long folderId) throws SQLException {
        Collection<MailThreadRepresentation> representations = getRepresentationsInFolder(threadRepresentationSourceDao, threadSourceDao, id, folderId);
        List<MailThread> threads = new ArrayList<>();
        for (MailThreadRepresentation representation : representations) {
            threads.add(representation.getMailThread());
        }
        return threads;
    }

    /**
     * Up to LIMIT representations of the folder, newest by "last" descending. EXISTS keeps only
     * those whose thread belongs to the account.
     */
    private Collection<MailThreadRepresentation> getRepresentationsInFolder(Dao<MailThreadRepresentation, Integer> threadRepresentationSourceDao, Dao<MailThread, Integer> threadSourceDao, String id, long folderId) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = threadRepresentationSourceDao.queryBuilder();
        queryBuilder.orderBy("last", false).limit(Long.valueOf(LIMIT));
        queryBuilder.where().eq("folder_id", folderId).and().exists(getThreadsSubQuery(threadSourceDao, id));
        return queryBuilder.query();
    }

    private QueryBuilder<MailThread, Integer> getThreadsSubQuery(Dao<MailThread, Integer> threadSourceDao, String id) throws SQLException {
        QueryBuilder<MailThread, Integer> threadsSubQuery = threadSourceDao.queryBuilder();
        // The raw clause correlates the subquery with the outer row. For example, a representation
        // whose mail_thread is 7 passes only if thread 7 has account equal to the login.
        threadsSubQuery.where().eq("account", id).and().raw(String.format("%s = %s.%s",
                "id",
                "mail_thread_representation",
                "mail_thread"));
        return threadsSubQuery;
    }

    /**
     * Each pair adds a "column IN (items)" term, and the terms are joined with AND. An empty list
     * adds no WHERE clause, so every row of the table is returned.
     */
    private <ID, T> Collection<T> selectByValue(Dao<T, ID> dao, List<ValueColumnPair<?>> columnValue) throws SQLException {
        QueryBuilder<T, ID> queryBuilder = dao.queryBuilder();
        if (!columnValue.isEmpty()) {
            Where<T, ID> where = queryBuilder.where();
            where.in(columnValue.get(0).getColumnName(), columnValue.get(0).getItems());
            for (int i = 1; i < columnValue.size(); i++) {
                where.and().in(columnValue.get(i).getColumnName(), columnValue.get(i).getItems());
            }
        }
        return queryBuilder.query();
    }

    /**
     * Collects getId() of each element in iteration order.
     */
    private <ID extends Comparable<ID>> Collection<ID> getIds(Collection<? extends Identifier<ID>> list) {
        List<ID> result = new ArrayList<>();
        for (Identifier<ID> identifier : list) {
            result.add(identifier.getId());
        }
        return result;
    }

    /**
     * The source file is attached to the target connection by absolute path under the alias
     * "source". The copy runs only when the table exists in the source. DETACH runs in finally so
     * the alias is free for the next entity's ATTACH. Any failure after the attach is wrapped with
     * the entity class.
     */
    private <T> void basicTransfer(final Class<T> table, final SqliteHelper dbHelper, final SqliteHelper transferDb) throws TransferException {
        String databaseName = dbHelper.getApplicationContext().getDatabasePath(dbHelper.getDatabaseName()).getAbsolutePath();
        SQLiteDatabase targetDatabase = transferDb.getWritableDatabase();
        targetDatabase.execSQL("ATTACH DATABASE '" + databaseName + "' AS source");
        try {
            String tableName = DatabaseTableConfig.extractTableName(table);
            if (isExists(dbHelper, tableName)) {
                targetDatabase.execSQL(createSql(targetDatabase, tableName));
            }
        } catch (Exception e) {
            throw new TransferException(table, e);
        } finally {
            targetDatabase.execSQL("DETACH source");
        }
    }

    private String createSql(SQLiteDatabase targetDatabase, String tableName) {
        // Column names come from the target table and the same set is used on both sides, so the
        // two lists line up. For example, target columns a, b give "INSERT INTO `t` (a, b) SELECT
        // a, b FROM source.`t`". The source table must therefore have every target column, and
        // columns found only in the source are not copied.
        final Set<String> columnNames = SqliteDatabases.getTableColumns(targetDatabase, tableName);
        return "INSERT INTO `" + tableName + "` ("
                + TextUtils.join(", ", columnNames)
                + ") SELECT "
                + TextUtils.join(", ", columnNames)
                + " FROM source.`" + tableName + "`";
    }

    private boolean isExists(SqliteHelper sqliteHelper, String tableName) {
        Cursor cursor = null;
        boolean result;
        try {
            // Queries the source helper's sqlite_master; one or more rows means the table exists.
            cursor = sqliteHelper.getReadableDatabase().rawQuery("SELECT DISTINCT " + "tbl_name" + " FROM sqlite_master WHERE tbl_name = '" + tableName + "'", null);
            result = cursor.getCount() >= 1;
        } finally {
            checkCursor(cursor);
        }
        return result;
    }

    /**
     * Null occurs when rawQuery throws before the cursor is assigned.
     */
    private void checkCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Loads every row of the entity's table through its DAO.
     */
    private <ID, T> List<T> getAllFromDb(Class<T> entityClass, SqliteHelper helper) throws SQLException {
        Dao<T, ID> dao = helper.getDao(entityClass);
        return dao.queryForAll();
    }

    /**
     * All creates for the collection run inside one callBatchTasks call. An exception is rethrown
     * as TransferException carrying the DAO's data class.
     */
    private <ID, T> void persist(final Dao<T, ID> dao, final Collection<T> elements) throws TransferException {
        try {
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (T element : elements) {
                        dao.create(element);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            throw new TransferException(dao.getDataClass(), e);
        }
    }

    /**
     * Same as persist, but the action changes each element immediately before its create.
     */
    private <ID, T> void persistWithAction(final Dao<T, ID> dao, final Collection<T> elements, final Action<T> action) throws TransferException {
        try {
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (T element : elements) {
                        action.act(element);
                        dao.create(element);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            throw new TransferException(dao.getDataClass(), e);
        }
    }

    /**
     * Per-element hook run by persistWithAction.
     */
    interface Action<T> {
        void act(T item);
    }

    /**
     * Column name and value list for one IN term. The items are copied, so later changes to the
     * caller's collection do not alter the query.
     */
    static class ValueColumnPair<T> {

        private final Collection<T> mItems;

        private final String mColumnName;

        public ValueColumnPair(Collection<T> items, String columnName) {
            mItems = new ArrayList<>(items);
            mColumnName = columnName;
        }

        public Collection<T> getItems() {
            return mItems;
        }

        public String getColumnName() {
            return mColumnName;
        }
    }
}
