/*
 * Stores a mail message's body and attachments once, then reports count mismatches to analytics.
 * request hands off to insertAttachments. When no content row exists yet for the content's id and
 * account, it updates the matching MailMessage, upserts the content row, then upserts every
 * Attach, AttachLink and AttachCloud, summing the changed-row counts. updateMessage fills the
 * message field, which later analytics events read for the folder id. Afterwards the stored
 * content is reloaded, its attachment counts and distinct part ids are compared with the input,
 * and any differences go into an analytics event.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.RawId;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.CommandStatusUtils;
import unnamed.DetachedContext;
import unnamed.MailMessageUpdater;
import unnamed.SettingsHelper;

/**
 * Params wraps one MailMessageContent, the DAO entity type is MailMessage, and the response count
 * is an Integer.
 */
@LogConfig(logTag = "InsertMailContentCommand", logLevel = Level.D)
public class InsertMailContentCommand extends CommandStatusUtils<InsertMailContentCommand.Params, MailMessage, Integer> {
    /**
     * Message row found by updateMessage, or null if no row matched or updateMessage has not run;
     * getFolderId turns null into -1.
     */
    private MailMessage message;

    public InsertMailContentCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    /**
     * Writes run only when no content row exists, so a repeat call with the same id and account
     * changes nothing and returns 0. The mismatch check still runs on every call and reloads the
     * stored content, so it throws IllegalStateException if no row matches. Each step adds the row
     * count from create or update; for example, a found message plus content with 2 attaches and
     * no links or clouds gives 1 + 1 + 2 = 4 if each write reports one row.
     */
    @Analytics
    private AsyncDbHandler.CommonResponse<MailMessage, Integer> insertAttachments() throws SQLException {
        int result = 0;
        String mailMessageId = getParams().content.getId();
        String account = getParams().content.getAccount();
        if (!isMessageContentStored(mailMessageId, account)) {
            result += updateMessage(mailMessageId, account);
            result += upsertMessageContent(mailMessageId, account);
            // The child writes read content.getRowId() after the content row has been written, and
            // use it as the parent key in their lookups.
            result += upsertAttaches(getParams().content.getRowId());
            result += upsertAttachLinks(getParams().content.getRowId());
            result += upsertAttachClouds(getParams().content.getRowId());
        }
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new AsyncDbHandler.CommonResponse<>(result);
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        // The map may be empty when all counts agree; the event is still sent unless the context
        // is a DetachedContext.
        params.putAll(collectCountMismatchInfo());
        if(!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Attaches_Count_Error", params);
        }
        return response;
    }

    /**
     * Counts unique part ids among the attachments, so duplicates collapse and the result is at
     * most the list size; part ids 1, 2, 2 give 2.
     */
    private int countDistinctPartIds(MailMessageContent content) {
        Set<String> set = new HashSet<>();
        for(Attach attach: content.getAttachList()) {
            set.add(attach.getPartId());
        }
        return set.size();
    }

    /**
     * Compares the input sizes with the sizes read back by loadMessageContent and returns
     * analytics key-value pairs, empty when nothing differs. If any of the attach, link or cloud
     * counts differ, both row ids and all six counts are added together. Separately, duplicate
     * part ids are flagged for the input and for the reloaded rows; 3 attaches with 2 distinct
     * part ids give "attaches size = 3 partIds size = 2".
     */
    private Map<String, String> collectCountMismatchInfo() throws SQLException {
        Map<String, String> params = new HashMap<>();
        int beforeSize = getParams().content.getAttachList().size();
        int beforeLinksSize = getParams().content.getAttachLinksList().size();
        int beforeCloudsSize = getParams().content.getAttachmentsCloud().size();
        MailMessageContent after = loadMessageContent();
        if(beforeSize != after.getAttachList().size() || beforeCloudsSize != after.getAttachmentsCloud().size()
                || beforeLinksSize != after.getAttachLinksList().size()) {
            params.put("Row_Id_After_Insert", String.valueOf(getParams().content.getRowId()));
            params.put("Row_Id_After_Select", String.valueOf(after.getRowId()));
            params.put("Attaches_Count_Before_Insert", String.valueOf(beforeSize));
            params.put("Attaches_Count_After_Select", String.valueOf(after.getAttachList().size()));
            params.put("Attaches_Link_Count_Before_Insert", String.valueOf(beforeLinksSize));
            params.put("Attaches_Link_Count_After_Select", String.valueOf(after.getAttachLinksList().size()));
            params.put("Attaches_Cloud_Count_Before_Insert", String.valueOf(beforeCloudsSize));
            params.put("Attaches_Cloud_Count_After_Select", String.valueOf(after.getAttachmentsCloud().size()));
        }
        int beforePartIds = countDistinctPartIds(getParams().content);
        if(beforePartIds != getParams().content.getAttachList().size()) {
            params.put("Part_Ids_Info_Before_Insert",
                    describeAttachSizes(getParams().content, beforePartIds));
        }
        int afterPartIds = countDistinctPartIds(after);
        if(afterPartIds != after.getAttachList().size()) {
            params.put("Part_Ids_After_Insert",
                    describeAttachSizes(after, afterPartIds));
        }
        return params;
    }

    private String describeAttachSizes(MailMessageContent content, int distinctPartIds) {
        StringBuilder builder = new StringBuilder();
        builder.append("attaches size = ").append(content.getAttachList().size());
        builder.append(" partIds size = ").append(distinctPartIds);
        return builder.toString();
    }

    /**
     * Reads back the content row for this id and account, selecting only the three attachment
     * columns the size comparison needs. Exactly one row is expected: zero or several throw
     * IllegalStateException, which propagates out of request.
     */
    private MailMessageContent loadMessageContent() throws SQLException {
        Dao<MailMessageContent, Integer> dao = getDao(MailMessageContent.class);
        QueryBuilder<MailMessageContent, Integer> builder = dao.queryBuilder();
        builder.selectColumns(
                "attachments",
                "attach_cloud",
                "attachlinks"
        ).where().eq("_id", getParams().content.getId()).and().eq("account", getAccount());
        List<MailMessageContent> result = builder.query();
        if(result.size() > 1) {
            throw new IllegalStateException("more than one MailMessageContent with equals _ID = " + getParams().content.getId());
        }
        if(result.size() == 0) {
            throw new IllegalStateException("MailMessageContent don't inserted with _ID = " + getParams().content.getId());
        }
        return result.get(0);
    }

    /**
     * Finds the message with the same id and account, marks it as having content, lets
     * MailMessageUpdater apply fields from the content and current settings, and writes it with
     * updateIgnoreCache. Returns 0 when no message matches. The MailMessage DAO must be an
     * UpdatableObjectsDao, or the cast throws ClassCastException.
     */
    private int updateMessage(String mailMessageId, String account) throws SQLException {
        Dao<MailMessage, Integer> dao = getDao(MailMessage.class);
        QueryBuilder<MailMessage, Integer> builder = dao.queryBuilder();
        builder.where().eq("_id", mailMessageId).and().eq("account", account);
        message = dao.queryForFirst(builder.prepare());
        int result = 0;
        if (message != null) {
            message.setHasContent(true);
            MailMessageUpdater updater = new MailMessageUpdater(dao, getParams().content, SettingsHelper.getInstance(getContext()).getSettings());
            updater.update(message);
            result = ((UpdatableObjectsDao) dao).updateIgnoreCache(message);
        }
        return result;
    }

    /**
     * Upserts the content keyed by id and account; only _id is selected because the found row
     * serves just to detect an existing record and supply its id.
     */
    private int upsertMessageContent(String mailMessageId, String account) throws SQLException {
        MailMessageContent content = getParams().content;
        Dao<MailMessageContent, Integer> dao = getDao(MailMessageContent.class);
        QueryBuilder<MailMessageContent, Integer> builder = dao.queryBuilder();
        builder.where().eq("_id", mailMessageId).and().eq("account", account);
        builder.selectColumns("_id");
        return upsert(dao, content, builder);
    }

    /**
     * True only when the count equals 1; limit(1) bounds the query.
     */
    private boolean isMessageContentStored(String mailMessageId, String account) throws SQLException {
        Dao<MailMessageContent, Integer> dao = getDao(MailMessageContent.class);
        QueryBuilder<MailMessageContent, Integer> builder = dao.queryBuilder();
        builder.limit(1L);
        builder.where().eq("_id", mailMessageId).and().eq("account", account);
        return builder.countOf() == 1L;
    }

    /**
     * Walks the list in order and sums per-item row counts; an empty list returns 0.
     */
    private int upsertAttaches(int contentId) throws SQLException {
        int result = 0;
        for (Attach attach : getParams().content.getAttachList()) {
            result += upsertAttach(contentId, attach);
        }
        return result;
    }

    private int upsertAttachClouds(int contentId) throws SQLException {
        int result = 0;
        for (AttachCloud attach : getParams().content.getAttachmentsCloud()) {
            result += upsertAttachCloud(contentId, attach);
        }
        return result;
    }


    private int upsertAttachLinks(int contentId) throws SQLException {
        int result = 0;
        for (AttachLink attach : getParams().content.getAttachLinksList()) {
            result += upsertAttachLink(contentId, attach);
        }
        return result;
    }

    /**
     * An attachment counts as existing only when both its own id and the parent content id match.
     */
    private int upsertAttach(int contentId, Attach attach) throws SQLException {
        Dao<Attach, Integer> dao = getDao(Attach.class);
        QueryBuilder<Attach, Integer> builder = dao.queryBuilder();
        builder.where().eq("_id", attach.getId()).and().eq("mMessageContent_id", contentId);
        return upsert(dao, attach, builder);
    }

    /**
     * Links have no id in the key: an existing row is one with the same parent content and
     * download link, so two links with an equal download link in one content map to the same row.
     */
    private int upsertAttachLink(int contentId, AttachLink attachLink) throws SQLException {
        Dao<AttachLink, Integer> dao = getDao(AttachLink.class);
        QueryBuilder<AttachLink, Integer> builder = dao.queryBuilder();
        builder.where().eq("messageContent_id", contentId).and().eq("download_link", attachLink.getDownloadLink());
        return upsert(dao, attachLink, builder);
    }

    /**
     * Same matching rule as links, but the parent column here is named messageContent.
     */
    private int upsertAttachCloud(int contentId, AttachCloud attachCloud) throws SQLException {
        Dao<AttachCloud, Integer> dao = getDao(AttachCloud.class);
        QueryBuilder<AttachCloud, Integer> builder = dao.queryBuilder();
        builder.where().eq("messageContent", contentId).and().eq("download_link", attachCloud.getDownloadLink());
        return upsert(dao, attachCloud, builder);
    }

    /**
     * Inserts when the builder finds no row. Otherwise it copies the found row's id onto object
     * via setGeneratedId, so dao.update overwrites that row instead of adding one. Returns the
     * DAO's changed-row count. The content-updated event fires only on the update path, and only
     * when this DAO's class equals that of the MailMessageContent DAO.
     */
    private <T extends RawId<ID>, ID> int upsert(Dao<T, ID> dao, T object, QueryBuilder<T, ID> builder) throws SQLException {
        T oldObj = dao.queryForFirst(builder.prepare());
        if (oldObj == null) {
            return dao.create(object);
        } else {
            if (dao.getClass() == getDao(MailMessageContent.class).getClass()) {
                sendContentUpdatedEvent();
            }
            object.setGeneratedId(dao.extractId(oldObj));
            return dao.update(object);
        }
    }

    /**
     * Sends the account, the folder id (-1 if no message was found) and the message id; skipped
     * when the context is a DetachedContext.
     */
    @Analytics
    private void sendContentUpdatedEvent() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("ACCOUNT", String.valueOf(getAccount()));
        params.put("FOLDER_ID", String.valueOf(getFolderId()));
        params.put("MESSAGE_ID", String.valueOf(getMessageId()));
        if(!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Message_content_updated_Event", params);
        }
    }

    private String getAccount() {
        return getParams().content.getAccount();
    }

    private long getFolderId() {
        return message == null ? -1 : message.getFolderId();
    }

    private String getMessageId() {
        return getParams().content.getId();
    }

    /**
     * The passed DAO is not used; insertAttachments fetches each DAO it needs through getDao.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> mailMessageDao) throws SQLException {
        return insertAttachments();
    }

    /**
     * Debug text with the content's row id followed by each attach link's own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int id = getParams().getContent().getRowId();
        builder.append("mail message rowId = ").append(id).append("\n");
        for (AttachLink attachLink : getParams().getContent().getAttachLinksList()) {
            builder.append("attachLink:\n").append(attachLink.toString());
        }
        builder.append('\n');
        return builder.toString();
    }

    /**
     * Equality and hash rest only on the wrapped content, so two Params with equal content are
     * interchangeable. content must be non-null, or equals and hashCode throw
     * NullPointerException.
     */
    public static class Params {

        private final MailMessageContent content;

        public Params(MailMessageContent content) {
            this.content = content;
        }

        public MailMessageContent getContent() {
            return content;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Params params = (Params) o;

            if (!content.equals(params.content)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return content.hashCode();
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mailMessageContent=" + content +
                    '}';
        }
    }
}
