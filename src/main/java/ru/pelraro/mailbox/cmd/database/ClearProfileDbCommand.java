/*
 * Wipes one mail profile locally. It deletes the account's database rows, including the profile
 * row, and its contacts. It then unregisters push settings and clears the remote and local
 * attachment folders. cleanupAccountData runs the deletions in a fixed order. Some steps catch and
 * print their own SQLException and carry on. Others let it propagate, which stops the remaining
 * steps. The boolean it returns is not used by request. The response count is always 0. A storage
 * failure while clearing the local attachments folder is returned inside the response instead of
 * being thrown.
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

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.util.push.SettingsUtil;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class ClearProfileDbCommand extends CommandStatusUtils<MailboxProfile, MailboxProfile, String> {

    public ClearProfileDbCommand(Context context, MailboxProfile params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        cleanupAccountData();
        deleteContacts();
        SettingsUtil.unregisterAccount(getContext(), getParams());
        // The remote attachments folder is cleared before the local one. Only the local call's
        // ExternalStorageUnavailableException is caught here.
        AttachmentHelper.clearRemoteAttachmentsFolder(getContext(), getParams().getLogin());

        try {
            AttachmentHelper.clearAttachmentsFolder(getContext(), getParams().getLogin());
        } catch (ExternalStorageUnavailableException e) {
            return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(null, 0, null, null, e);
        }

        // The response reports 0 no matter how many rows were deleted.
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
    }

    /**
     * Returns true only when every step returns normally. An SQLException or InterruptedException
     * that escapes a step skips all later steps, is printed and yields false. getMessageIds,
     * deleteMessages, deleteFolders, deleteProfile and getThreadIds catch SQLException from their
     * queries themselves, so a failure there does not stop the sequence.
     */
    private boolean cleanupAccountData() {
        try {
            final List<String> messageIds = getMessageIds();
            deleteAttachments(messageIds);
            deleteMessageContents(messageIds);
            deleteMessages();
            deleteFolders();
            // Thread ids are collected by account while the threads still exist, because
            // deleteThreads on the next line removes them.
            deleteThreadRepresentations(getThreadIds());
            deleteThreads();
            deleteProfile();
            deletePushFilterActions();
            deletePushFilters();
            return true;
        } catch (InterruptedException | SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void deleteContacts() {
        getContext().getContentResolver().delete(Contact.CONTENT_URI, "account= ?", new String[]{getParams().getLogin()});
    }

    /**
     * If the raw query fails, the exception is printed and the ids gathered so far are returned,
     * possibly none. Later deletions by id then match fewer rows.
     */
    List<String> getMessageIds() throws SQLException, InterruptedException {
        final Dao<MailMessage, String> messagesDao = getDao(MailMessage.class);
        List<String> messagesIdsList = new ArrayList<String>();
        try {
            final QueryBuilder<MailMessage, String> messagesBuilder = messagesDao.queryBuilder();
            messagesBuilder.selectColumns("id").where().eq("account", getParams().getLogin());
            GenericRawResults<String[]> rawResults = messagesDao.queryRaw(messagesBuilder.prepareStatementString());
            List<String[]> results = rawResults.getResults();
            for (String[] resultArray : results) {
                messagesIdsList.add(resultArray[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messagesIdsList;
    }

    private void deleteMessageContents(List<String> messagesIdsList) throws SQLException, InterruptedException {
        final Dao<MailMessageContent, String> dao = getDao(MailMessageContent.class);
        final DeleteBuilder<MailMessageContent, String> deleteBuilder = dao.deleteBuilder();
        // Unlike the other deletions, contents are matched only by id, with no account condition.
        deleteBuilder.where().in("id", messagesIdsList);
        deleteBuilder.delete();
    }

    private void deleteAttachments(List<String> messagesIdsList) throws SQLException, InterruptedException {
        final Dao<Attach, String> dao = getDao(Attach.class);
        final DeleteBuilder<Attach, String> deleteBuilder = dao.deleteBuilder();
        // Attachments are matched through mMessageContent_id against the collected message ids.
        deleteBuilder.where().in("mMessageContent_id", messagesIdsList);
        deleteBuilder.delete();
    }

    private void deleteMessages() throws InterruptedException {
        final Dao<MailMessage, String> messagesDao = getDao(MailMessage.class);
        try {
            final DeleteBuilder<MailMessage, String> deleteBuilder = messagesDao.deleteBuilder();
            deleteBuilder.where().eq("account", getParams().getLogin());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void deleteFolders() throws SQLException, InterruptedException {
        final Dao<MailBoxFolder, String> foldersDao = getDao(MailBoxFolder.class);
        try {
            final DeleteBuilder<MailBoxFolder, String> deleteBuilder = foldersDao.deleteBuilder();
            deleteBuilder.where().eq("account", getParams().getLogin());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void deleteProfile() throws SQLException, InterruptedException {
        final Dao<MailboxProfile, String> profileDao = getDao(MailboxProfile.class);
        try {
            profileDao.delete(getParams());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same raw id-only query as getMessageIds, but over threads. On SQL failure it returns what
     * was gathered so far.
     */
    private List<String> getThreadIds() throws SQLException, InterruptedException {
        final Dao<MailThread, String> dao = getDao(MailThread.class);
        List<String> threadIdsList = new ArrayList<String>();
        try {
            final QueryBuilder<MailThread, String> builder = dao.queryBuilder();
            builder.selectColumns("id").where().eq("account", getParams().getLogin());
            GenericRawResults<String[]> rawResults = dao.queryRaw(builder.prepareStatementString());
            List<String[]> results = rawResults.getResults();
            for (String[] resultArray : results) {
                threadIdsList.add(resultArray[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return threadIdsList;
    }

    private void deleteThreadRepresentations(List<String> threadIdsList) throws SQLException, InterruptedException {
        final Dao<MailThreadRepresentation, String> dao = getDao(MailThreadRepresentation.class);
        final DeleteBuilder<MailThreadRepresentation, String> deleteBuilder = dao.deleteBuilder();
        // Representations are matched by their mail_thread value against the collected thread ids.
        deleteBuilder.where().in("mail_thread", threadIdsList);
        deleteBuilder.delete();
    }

    private void deleteThreads() throws SQLException, InterruptedException {
        final Dao<MailThread, String> dao = getDao(MailThread.class);
        final DeleteBuilder<MailThread, String> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        deleteBuilder.delete();
    }

    private int deletePushFilters() throws SQLException {
        final Dao<PushFilterEntity, Long> dao = getDao(PushFilterEntity.class);
        DeleteBuilder<PushFilterEntity, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    /**
     * Filter ids are converted with FilterAccessor.CONVERTER_FILTERS_TO_ID. Actions are read
     * through these ids, so this has to run while the filters still exist, before
     * deletePushFilters.
     */
    private int deletePushFilterActions() throws SQLException {
        // select filter ids for account
        Collection<Long> ids = CollectionUtils.collect(getDao(PushFilterEntity.class).queryBuilder().where().eq("account", getParams().getLogin()).query(),
                FilterAccessor.CONVERTER_FILTERS_TO_ID);

        //delete actions for filters
        final Dao<PushFilterActionEntity, Long> dao = getDao(PushFilterActionEntity.class);
        DeleteBuilder<PushFilterActionEntity, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().in("item_id", ids);
        return deleteBuilder.delete();
    }
}
