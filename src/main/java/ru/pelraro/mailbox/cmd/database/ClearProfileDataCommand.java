/*
 * Deletes the locally stored data of one account, keyed by the profile login, and returns the
 * total number of deleted rows. That data covers the attachments and contents of its messages, the
 * messages, folders, thread representations, threads, push filter actions and push filters. The
 * profile row itself is not deleted here. Order matters in request. Message ids are read before
 * messages are deleted, because attachments and contents are matched by those ids. Representations
 * go before threads, because they are found through the account's threads. Filter actions go
 * before filters, because their ids come from a filter query.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

import unnamed.CommandStatusUtils;

/**
 * request ignores the dao it is given and fetches a dao per entity through getDao. Subclasses can
 * call request to wipe the data before removing the profile itself.
 */
public class ClearProfileDataCommand extends CommandStatusUtils<MailboxProfile, MailboxProfile, String> {

    public ClearProfileDataCommand(Context context, MailboxProfile params) {
        super(context, MailboxProfile.class, params);
    }

    /**
     * Builds a query that selects only the id column for the login and runs it raw. It takes the
     * first cell of each row, so the result is a list of id strings, empty when the account has no
     * messages.
     */
    List<String> getMessageIds() throws SQLException {
        final Dao<MailMessage, String> messagesDao = getDao(MailMessage.class);
        List<String> messagesIdsList = new ArrayList<String>();
        final QueryBuilder<MailMessage, String> messagesBuilder = messagesDao.queryBuilder();
        messagesBuilder.selectColumns("id").where().eq("account", getParams().getLogin());
        GenericRawResults<String[]> rawResults = messagesDao.queryRaw(messagesBuilder.prepareStatementString());
        List<String[]> results = rawResults.getResults();
        for (String[] resultArray : results) {
            messagesIdsList.add(resultArray[0]);
        }
        return messagesIdsList;
    }

    private int deleteMessageContents(List<String> messagesIdsList) throws SQLException {
        final Dao<MailMessageContent, String> dao = getDao(MailMessageContent.class);
        final DeleteBuilder<MailMessageContent, String> deleteBuilder = dao.deleteBuilder();
        // Contents are matched by message id and also by account, so a content row with a shared
        // id under another login is kept.
        deleteBuilder.where().in("id", messagesIdsList).and().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    private int deleteAttachments(List<String> messagesIdsList) throws SQLException {
        final Dao<Attach, String> dao = getDao(Attach.class);
        final DeleteBuilder<Attach, String> deleteBuilder = dao.deleteBuilder();
        // Attachments are linked through their mMessageContent_id column to the collected message
        // ids.
        deleteBuilder.where().in("mMessageContent_id", messagesIdsList).and().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    private int deleteMessages() throws SQLException {
        final Dao<MailMessage, String> messagesDao = getDao(MailMessage.class);
        final DeleteBuilder<MailMessage, String> deleteBuilder = messagesDao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    private int deleteFolders() throws SQLException {
        final Dao<MailBoxFolder, String> dao = getDao(MailBoxFolder.class);
        final DeleteBuilder<MailBoxFolder, String> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    private int deleteThreads() throws SQLException {
        final Dao<MailThread, Integer> dao = getDao(MailThread.class);
        final DeleteBuilder<MailThread, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());

        return deleteBuilder.delete();
    }

    /**
     * Uses a correlated EXISTS subquery. A representation is deleted when some thread of this
     * login has an id equal to the representation's mail_thread value. For example, a
     * representation with mail_thread 7 is removed only if thread 7 has this account. The threads
     * must therefore still exist when this runs.
     */
    private int deleteThreadRepresentations() throws SQLException {
        final Dao<MailThreadRepresentation, Integer> dao = getDao(MailThreadRepresentation.class);
        DeleteBuilder<MailThreadRepresentation, Integer> deleteBuilder = dao.deleteBuilder();
        QueryBuilder<MailThread, Integer> subQueryBuilder = getDao(MailThread.class).queryBuilder();
        subQueryBuilder.where().eq("account", getParams().getLogin()).and().raw(
                String.format("%s = %s.%s", "id", "mail_thread_representation", "mail_thread"));
        deleteBuilder.where().exists(subQueryBuilder);

        return deleteBuilder.delete();
    }

    private int deletePushFilters() throws SQLException {
        final Dao<PushFilterEntity, Long> dao = getDao(PushFilterEntity.class);
        DeleteBuilder<PushFilterEntity, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    /**
     * Reads the ids of the account's push filters through an anonymous Transformer that casts each
     * element and returns its id. The actions whose item_id is among them are then deleted. This
     * must run before deletePushFilters, otherwise the filter query finds nothing.
     */
    private int deletePushFilterActions() throws SQLException {
        // select filter ids for account
        Collection<Long> ids = CollectionUtils.collect(getDao(PushFilterEntity.class).queryBuilder().where().eq("account", getParams().getLogin()).query(),
                new Transformer() {

                    @SuppressWarnings("unused")
                    public Long toId(PushFilterEntity entity) {
                        return entity.getId();
                    }

                    @Override
                    public Object transform(Object o) {
                        return toId((PushFilterEntity) o);
                    }
                });

        //delete actions for filters
        final Dao<PushFilterActionEntity, Long> dao = getDao(PushFilterActionEntity.class);
        DeleteBuilder<PushFilterActionEntity, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().in("item_id", ids);
        return deleteBuilder.delete();
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // The ids are taken before deleteMessages runs. After that no messages remain to match
        // them.
        List<String> messagesIdsList = getMessageIds();
        final int deleteAttachments = deleteAttachments(messagesIdsList);
        final int deleteMessageContents = deleteMessageContents(messagesIdsList);

        final int deleteMessages = deleteMessages();
        final int deleteFolders = deleteFolders();
        final int deleteThreadRepresentations = deleteThreadRepresentations();
        final int deleteThreads = deleteThreads();
        final int deleteFilterActions = deletePushFilterActions();
        final int deleteFilters = deletePushFilters();

        // Sums the per-table counts. For example, 2 attachments, 4 contents, 4 messages, 3
        // folders, 1 representation, 1 thread, 0 actions and 0 filters give 15.
        int count = deleteAttachments + deleteMessageContents + deleteMessages + deleteFolders + deleteThreadRepresentations + deleteThreads + deleteFilterActions + deleteFilters;

        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(count);
    }
}
