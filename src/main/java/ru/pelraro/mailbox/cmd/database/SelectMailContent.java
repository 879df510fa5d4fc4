/*
 * Loads the stored body and header fields of one mail message, identified by message id and
 * account, and returns them as a MailMessageContent response. When a cached content object is
 * passed in, it is returned as is and no query runs. Otherwise request selects the default columns
 * plus the requested body columns in a one-row query. If that read throws IllegalStateException,
 * the row is rebuilt by reading each body column in pieces with SQL substr(). After a database
 * read that finds content, the matching MailMessage is run through MailContentPipeline with that
 * content.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.collections4.list.UnmodifiableList;

import ru.pelraro.mailbox.cmd.SelectMailContentCacheController;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

import unnamed.CacheControl;
import unnamed.CommandStatusUtils;
import unnamed.FilterKey;
import unnamed.MailContentPipeline;
import unnamed.SettingsHelper;

@CacheControl(controller = SelectMailContentCacheController.class)
public class SelectMailContent extends CommandStatusUtils<SelectMailContent.Params, MailMessageContent, Integer> {

    /**
     * Content supplied by the caller; when non-null, request returns it with count 1 and skips
     * both the database read and the message update.
     */
    private final MailMessageContent cachedContent;

    public SelectMailContent(Context context, Params params) {
        this(context, params, null);
    }

    public SelectMailContent(Context context, Params params, MailMessageContent cachedContent) {
        super(context, MailMessageContent.class, params);
        this.cachedContent = cachedContent;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response;
        if (cachedContent == null) {
            response = queryContent(dao);
            // A missing row yields a response with no item, so the message update runs only when
            // content was found.
            if (response.getItem() != null) {
                updateMessageFromContent(response.getItem());
            }
        } else {
            response = new AsyncDbHandler.CommonResponse<>(cachedContent, 1);
        }
        return response;
    }

    /**
     * Turns the one-row query into a response: the row with count 1, count 0 and no item when
     * nothing matches, or the SQLException itself.
     */
    private AsyncDbHandler.CommonResponse<MailMessageContent, Integer> queryContent(Dao<MailMessageContent, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> result;
        try {
            MailMessageContent mailMessageContent = queryContentRow(dao);
            if (mailMessageContent == null) {
                result = new AsyncDbHandler.CommonResponse<>(0);
            } else {
                result = new AsyncDbHandler.CommonResponse<>(mailMessageContent, 1);
            }
        } catch (SQLException e) {
            result = new AsyncDbHandler.CommonResponse<>(e);
        } catch (IllegalStateException e) {
            // An IllegalStateException during the one-shot read switches to the chunked reader,
            // starting with two substr() parts per body column.
            result = loadContentChunks(dao, 2);
        }
        return result;
    }

    /**
     * Rebuilds the content in two passes: first the default columns through the query builder,
     * then each body column through readChunkedColumn, written onto that object with applyValue.
     * If any body column cannot be read within the allowed number of parts, the whole result is a
     * count-0 response with no item, and values already applied are dropped.
     */
    private AsyncDbHandler.CommonResponse<MailMessageContent, Integer> loadContentChunks(Dao<MailMessageContent, Integer> dao, int chunksCount) {
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> result;
        try {
            MailMessageContent content = dao.queryBuilder()
                    .selectColumns(getDefaultColumns())
                    .where()
                    .eq("_id", getParams().getId())
                    .and()
                    .eq("account", getParams().getAccount())
                    .queryForFirst();
            for (ContentType type : getContentTypes()) {
                String value = readChunkedColumn(dao, type.getColumnName(), chunksCount);
                if (value == null) {
                    return new AsyncDbHandler.CommonResponse<>(0);
                } else {
                    type.applyValue(content, value);
                }
            }
            result = new AsyncDbHandler.CommonResponse<>(content, 1);
        } catch (SQLException e) {
            result = new AsyncDbHandler.CommonResponse<>(e);
        }
        return result;
    }

    // Reads the column in several substr() parts, retrying with more parts on IllegalStateException
    @Nullable
    private String readChunkedColumn(Dao<?, ?> dao, String columnName, int initialChunksCount) throws SQLException {
        String result = null;
        // The column length sizes both the buffer and the parts; a null length counts as 0, so a
        // NULL column comes back as an empty string rather than null.
        int columnLength = queryColumnLength(dao, columnName);
        StringBuilder buffer = new StringBuilder(columnLength);
        int chunksCount = initialChunksCount;
        String chunkedColumnValue = null;
        // Each attempt uses one more part than the last, stopping below five; started at 2 that
        // gives attempts with 2, 3 and 4 parts, and if all of them throw, null is returned.
        for (; chunksCount < 5; chunksCount++) {
            // Clears text left by a failed attempt so parts from different splits never mix.
            buffer.setLength(0);
            int[] chunkSizes = splitIntoChunks(columnLength, chunksCount);
            try {
                // substr() counts from 1, and each part starts right after the previous one; for
                // length 10 in 3 parts the queries read positions 1-4, 5-7 and 8-10.
                int startIndex = 1;
                for (int chunkSize : chunkSizes) {
                    String chunkValue = dao.queryRaw(buildSubstrQuery(columnName, startIndex, chunkSize),
                            getParams().getId(), getParams().getAccount()).getFirstResult()[0];
                    // A null part is skipped, because StringBuilder would otherwise append the
                    // text null.
                    if (chunkValue != null) {
                        buffer.append(chunkValue);
                    }
                    startIndex += chunkSize;
                }
                chunkedColumnValue = buffer.toString();
                result = chunkedColumnValue;
                break;
            } catch (IllegalStateException e) {
                // retry with more, smaller chunks
            }
        }
        return result;
    }

    private String buildSubstrQuery(String columnName, int startIndex, int chunkSize) {
        return String.format("SELECT substr(%s, %d, %d) " + buildFromClause(), columnName, startIndex, chunkSize);
    }

    private int queryColumnLength(Dao<?, ?> dao, String columnName) throws SQLException {
        String length = dao.queryRaw("SELECT length(" + columnName + ") " + buildFromClause(),
                getParams().getId(), getParams().getAccount()).getFirstResult()[0];
        return length == null ? 0 : Integer.parseInt(length);
    }

    /**
     * Splits resultSize into chunksCount near-equal sizes that add up to resultSize, giving one
     * extra to each leading entry for the remainder; for 10 and 3 the base is 3 and the remainder
     * 1, so the result is {4, 3, 3}. A size smaller than the count leaves trailing zeros.
     */
    private int[] splitIntoChunks(int resultSize, int chunksCount) {
        int[] results = new int[chunksCount];
        for (int i = 0; i < results.length; i++) {
            results[i] = resultSize / chunksCount;
        }
        for (int i = 0; i < resultSize % chunksCount; i++) {
            results[i] += 1;
        }
        return results;
    }

    // The message id and the account are bound as query arguments
    private String buildFromClause() {
        return " FROM mail_message_content WHERE _id = ? AND account = ?";
    }

    /**
     * Looks up the MailMessage with the same _id and account and, only if one exists, applies
     * MailContentPipeline to it with the loaded content and the current settings configuration.
     */
    private void updateMessageFromContent(MailMessageContent content) throws SQLException {
        Dao mailDao = getDao(MailMessage.class);
        MailMessage mailMessage = queryMessage(mailDao);
        if (mailMessage != null) {
            MailContentPipeline pipeline = new MailContentPipeline(mailDao, content, SettingsHelper.from(getContext()).getConfiguration());
            pipeline.apply(mailMessage);
        }
    }

    private MailMessageContent queryContentRow(Dao<MailMessageContent, Integer> dao) throws SQLException {
        return dao.queryBuilder()
                .selectColumns(getColumnNames())
                .where()
                .eq("_id", getParams().getId())
                .and()
                .eq("account", getParams().getAccount())
                .queryForFirst();
    }

    /**
     * Builds the column list for the one-shot query: the default columns followed by each
     * requested type's body column. When EMPTY is among the types, no body columns are added at
     * all, so only the non-body fields are read.
     */
    private String[] getColumnNames() {
        List<String> result = getDefaultColumns();
        Collection<String> columnNames = CollectionUtils.collect(getContentTypes(), new Transformer() {
            @Override
            public Object transform(Object input) {
                return toColumnName((ContentType) input);
            }

            public String toColumnName(ContentType contentType) {
                return contentType.getColumnName();
            }
        });
        if (!columnNames.contains(ContentType.EMPTY.getColumnName())) {
            result.addAll(columnNames);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * With no types requested, all three body columns are read, in the order formatted HTML, HTML,
     * plain text.
     */
    private List<ContentType> getContentTypes() {
        List<ContentType> contentTypes = getParams().getContentTypes();
        return contentTypes.isEmpty()
                ? Arrays.asList(ContentType.FORMATTED_HTML, ContentType.HTML, ContentType.PLAIN_TEXT)
                : contentTypes;
    }

    private MailMessage queryMessage(Dao<MailMessage, Integer> mailDao) throws SQLException {
        return mailDao.queryBuilder()
                .where()
                .eq("_id", getParams().getId())
                .and()
                .eq("account", getParams().getAccount())
                .queryForFirst();
    }

    /**
     * Returns a new mutable list on every call, which getColumnNames relies on when it appends the
     * body columns.
     */
    private List<String> getDefaultColumns() {
        return new ArrayList<String>() {
            {
                add("id");
                add("_id");
                add("has_images");
                add("account");
                add("has_inline");
                add("attachlinks_duedate");
                add("from");
                add("to");
                add("is_flagged");
                add("is_forwarded");
                add("is_unreaded");
                add("is_replied");
                add("next_id");
                add("prev_id");
                add("from_full");
                add("subject");
                add("reply_to");
                add("reply_all_to");
                add("reply_all_cc");
                add("copy");
                add("blind_copy");
                add("date_full");
                add("attachlinks_group_id");
                add("attachments");
                add("attachlinks");
                add("attach_cloud");
                add("can_unsubscribe");
                add("meta");
            }
        };
    }

    /**
     * Request and cache key for one message: the message id and account held by FilterKey, plus
     * the requested body types.
     */
    public static class Params  extends FilterKey<String> {
        private final List<ContentType> contentTypes;

        public Params(String messageId, String account, ContentType... contentTypes) {
            super(messageId, account);
            // The varargs are copied into a new list wrapped as unmodifiable, so later changes to
            // the caller's array do not alter the key.
            this.contentTypes = new UnmodifiableList<>(new ArrayList<>(Arrays.asList(contentTypes)));
        }

        public List<ContentType> getContentTypes() {
            return contentTypes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            Params params = (Params) o;
            // The list's order counts, so HTML then PLAIN_TEXT is a different key from PLAIN_TEXT
            // then HTML.
            return contentTypes != null ? contentTypes.equals(params.contentTypes) : params.contentTypes == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (contentTypes != null ? contentTypes.hashCode() : 0);
            return result;
        }
    }

    public enum ContentType {
        HTML("let_body_html"),
        FORMATTED_HTML("formatted_html_body"),
        PLAIN_TEXT("let_body_plain"),
        EMPTY("");

        private String mColumnName;

        ContentType(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Stores a chunk-read body through the matching setter; EMPTY has no case, so its value is
         * ignored.
         */
        private void applyValue(MailMessageContent message, String value) {
            switch (this) {
                case HTML:
                    message.setBodyHTML(value);
                    break;
                case PLAIN_TEXT:
                    message.setBodyPlain(value);
                    break;
                case FORMATTED_HTML:
                    message.setFormattedBody(value);
                    break;
            }
        }
    }
}
