/*
 * Merges a synced list of mail messages for one account into the local message table. It supplies
 * the range, removal, existence and mapping hooks that DbMergerDelegate calls by Identifier,
 * casting each to MailMessage. Queries are scoped by accountName, and the range, count and removal
 * queries also use the Where returned by the abstract getBaseFilter. getCorrespondingRange fetches
 * the stored rows for a range and records in skippedIds those whose thread has pending
 * representation changes; later change callbacks consult that set, so the range must be fetched
 * before changes are applied. Removal paths keep rows carrying local change bits, and mergeMessage
 * carries local-only fields and pending local edits across a server overwrite.
 */
package unnamed;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailsMerger", logLevel =  Level.V)
public abstract class MailMessageMergerDelegate extends DbMergerDelegate {
    /**
     * Used as the account column filter in the range, count, removal, lookup and content queries.
     */
    private final String accountName;
    private final Dao<MailThreadRepresentation, Integer> threadRepresentationDao;
    /**
     * Ids from the last fetched range whose thread has a representation with nonzero changes. It
     * is replaced on each getCorrespondingRange call and is empty until the first one, so no
     * change is skipped before a range is fetched.
     */
    private Set<String> skippedIds = new HashSet<String>();
    private final Dao<MailThread, Integer> threadDao;
    private final Dao<MailMessageContent, Integer> messageContentDao;

    public MailMessageMergerDelegate(Dao<MailMessage, Integer> dao,
                                     Dao<MailMessageContent, Integer> messageContentDao,
                                     Dao<MailThreadRepresentation, Integer> threadRepresentationDao,
                                     Dao<MailThread, Integer> threadDao,
                                     String accountName) {
        super(dao);
        this.threadRepresentationDao = threadRepresentationDao;
        this.threadDao = threadDao;
        this.accountName = accountName;
        this.messageContentDao = messageContentDao;
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder builder, Identifier top, Identifier bottom, List newElements) throws SQLException {
        return prepareRangeQuery(builder, (MailMessage) top, (MailMessage) bottom, newElements);
    }

    /**
     * Selects stored messages between bottom and top inclusive by _id, newest first, limited to
     * the base filter and the account. For top id 50 and bottom id 10, rows with _id 10 through 50
     * match. The base filter is inlined as raw SQL via getStatement, so its text must be valid
     * inside this WHERE.
     */
    public PreparedQuery<MailMessage> prepareRangeQuery(QueryBuilder<MailMessage, Integer> builder, MailMessage top, MailMessage bottom, List<MailMessage> newElements) throws SQLException {
        return builder.orderBy("_id", false)
                .where()
                .raw(getBaseFilter().getStatement())
                .and()
                .eq("account", accountName)
                .and()
                .le("_id", top.getId())
                .and()
                .ge("_id", bottom.getId())
                .prepare();
    }

    /**
     * Defines the subset of messages this merger owns. Its statement text is embedded raw into the
     * range, count and removal queries.
     */
    @NotNull
    public abstract Where<MailMessage, Integer> getBaseFilter() throws SQLException;

    @Override
    public List getCorrespondingRange(Identifier top, Identifier bottom, List newElements) {
        return getCorrespondingRange((MailMessage) top, (MailMessage) bottom, newElements);
    }

    /**
     * Delegates fetching to the superclass, then replaces skippedIds with the ids from that range
     * whose thread has pending representation changes. onElementChanged during the following merge
     * then leaves those rows untouched.
     */
    public List<MailMessage> getCorrespondingRange(MailMessage top, MailMessage bottom, List<MailMessage> newElements) {
        List<MailMessage> correspondingRange = super.getCorrespondingRange(top, bottom, newElements);
        skippedIds = findUnsyncedMessageIds(correspondingRange);
        return correspondingRange;
    }

    /**
     * Builds two nested correlated EXISTS subqueries. The innermost matches a mail_thread row
     * linked both to the representation (id against mail_thread) and to the outer message (_id
     * against mail_thread_id). The middle one requires that representation to have nonzero
     * changes. The outer query returns, as strings, the _id of each range message passing both.
     */
    private Set<String> findUnsyncedMessageIds(List<MailMessage> correspondingRange) {
        HashSet<String> ret = new HashSet<String>();
        try {
            QueryBuilder<MailThread, Integer> mailThreadBuilder = threadDao.queryBuilder();
            mailThreadBuilder.where()
                    .raw(String.format("%s.%s = `%s`.`%s`", "mail_thread", "id", "mail_thread_representation", "mail_thread"))
                    .and()
                    .raw(String.format("%s.%s = `%s`.`%s`", "mail_thread", "_id", "mail_message", "mail_thread_id"));
            QueryBuilder<MailThreadRepresentation, Integer> mailThreadRepresentationBuilder = threadRepresentationDao.queryBuilder();
            mailThreadRepresentationBuilder.where()
                    .ne("changes", 0)
                    .and()
                    .exists(mailThreadBuilder);

            GenericRawResults<String[]> messageIds = getDao().queryBuilder()
                    .selectColumns("_id")
                    .where()
                    .in("_id", MailMessage.extractIds(correspondingRange))
                    .and()
                    .exists(mailThreadRepresentationBuilder)
                    .queryRaw();
            try {
                // Only the _id column is selected, so each row carries it at index 0.
                for (String[] mid : messageIds) {
                    ret.add(mid[0]);
                }
            } finally {
                // Closing in finally releases the raw result set even if iteration throws.
                messageIds.close();
            }

            if (!ret.isEmpty()) {
            }
        } catch (SQLException e) {
        }
        // On SQLException the set holds only ids read before the failure, so fewer rows are
        // skipped.
        return ret;
    }

    @Override
    public long getWholeDatasetSize() {
        long ret;
        try {
            // Counts rows under the same base filter and account as the range query. If counting
            // throws, the superclass value is returned instead.
            ret = getDao().queryBuilder().where().raw(getBaseFilter().getStatement()).and().eq("account", accountName).countOf();
        } catch (SQLException e) {
            ret = super.getWholeDatasetSize();
        }
        return ret;
    }

    /**
     * Raw SQL keeping rows whose changes column lacks bit value 16. For example, changes 20 gives
     * 20 & 16 = 16 and is excluded, while changes 4 gives 0 and is kept. The Where is built only
     * to render this text.
     */
    private String excludeBit16Condition() throws SQLException {
        Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.raw("changes & " + 16 + " != " + 16);
        return where.getStatement();
    }

    /**
     * Same pattern for bit value 4: changes 6 gives 6 & 4 = 4 and is excluded.
     */
    private String excludeBit4Condition() throws SQLException {
        Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.raw("changes & " + 4 + " != " + 4);
        return where.getStatement();
    }

    /**
     * Same pattern for bit value 256: changes 257 gives 256 and is excluded.
     */
    private String excludeBit256Condition() throws SQLException {
        Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.raw("changes & " + 256 + " != " + 256);
        return where.getStatement();
    }

    @Override
    public int removeTop(Identifier identifier) {
        return removeAboveMessage((MailMessage) identifier);
    }

    /**
     * Deletes stored messages with a larger _id than message, which sit above it in the descending
     * order. Rows with bit 16, 4 or 256 in changes are excluded, as are rows for which
     * hasPendingChanges is true. A null message removes every deletable filtered row of the
     * account. Returns the delete count, or 0 if a query throws.
     */
    public int removeAboveMessage(MailMessage message) {
        int ret = 0;
        try {
            if (message == null) {
                ret = removeAllFiltered();
            } else {
                List<MailMessage> es = getDao().queryBuilder().orderBy("_id", false)
                        .where()
                        .raw(getBaseFilter().getStatement())
                        .and()
                        .raw(excludeBit16Condition())
                        .and()
                        .raw(excludeBit4Condition())
                        .and()
                        .raw(excludeBit256Condition())
                        .and()
                        .eq("account", accountName)
                        .and()
                        .gt("_id", message.getId())
                        .and()
                        .ne("_id", message.getId())
                        .query();
                // This second filter runs in memory because hasPendingChanges reads the local
                // bitmask through ChangesBitmask rather than SQL.
                List<MailMessage> invalid = new ArrayList<MailMessage>();
                for (MailMessage e : es) {
                    if (!hasPendingChanges(e)) {
                        invalid.add(e);
                    }
                }
                ret = deleteMessages(invalid);
            }
        } catch (SQLException e) {
        }
        return ret;
    }

    /**
     * Applies the same exclusions as the ranged removals but with no _id bound, so it clears every
     * deletable filtered row for the account.
     */
    private int removeAllFiltered() {
        int ret = 0;
        try {
            List<MailMessage> valid = getDao().queryBuilder()
                    .where()
                    .raw(getBaseFilter().getStatement())
                    .and()
                    .raw(excludeBit16Condition())
                    .and()
                    .raw(excludeBit4Condition())
                    .and()
                    .raw(excludeBit256Condition())
                    .and()
                    .eq("account", accountName)
                    .query();
            List<MailMessage> invalid = new ArrayList<MailMessage>();
            for (MailMessage e : valid) {
                if (!hasPendingChanges(e)) {
                    invalid.add(e);
                }
            }
            ret = deleteMessages(invalid);
        } catch (SQLException e) {
        }
        return ret;
    }

    @Override
    public int removeBottom(Identifier identifier) {
        return removeBelowMessage((MailMessage) identifier);
    }

    /**
     * Mirror of removeAboveMessage for rows with a smaller _id; like that method it also keeps
     * rows that hasPendingChanges reports.
     */
    public int removeBelowMessage(MailMessage message) {
        int ret = 0;
        try {
            if (message == null) {
                ret = removeAllFiltered();
            } else {
                // Same query shape as removeAboveMessage, but bounded by lt, so it targets rows
                // with a smaller _id.
                List<MailMessage> valid = getDao().queryBuilder().orderBy("_id", false)
                        .where()
                        .raw(getBaseFilter().getStatement())
                        .and()
                        .raw(excludeBit16Condition())
                        .and()
                        .raw(excludeBit4Condition())
                        .and()
                        .raw(excludeBit256Condition())
                        .and()
                        .eq("account", accountName)
                        .and()
                        .lt("_id", message.getId())
                        .and()
                        .ne("_id", message.getId())
                        .query();
                List<MailMessage> invalid = new ArrayList<MailMessage>();
                for (MailMessage e : valid) {
                    if (!hasPendingChanges(e)) {
                        invalid.add(e);
                    }
                }
                ret = deleteMessages(invalid);
            }
        } catch (SQLException e) {
        }
        return ret;
    }

    /**
     * All removal paths in this class delete through here. It is protected and non-final, so a
     * subclass override sees every list deleted. Returns the count from Dao.delete.
     */
    protected int deleteMessages(List<MailMessage> es) throws SQLException {
        return getDao().delete(es);
    }

    @Override
    public boolean hasElement(Identifier identifier) {
        return isStored((MailMessage) identifier);
    }

    /**
     * True when a row with this _id exists for the account. A failed query reports false.
     */
    public boolean isStored(MailMessage message) {
        boolean ret = false;
        try {
            ret = !getDao().queryBuilder().where().eq("_id", message.getId()).and().eq("account", accountName).query().isEmpty();
        } catch (SQLException e) {
        }
        return ret;
    }

    @Override
    public void onElementsDeleted(List ids, int position) {
        List<String> toDelete = new ArrayList<String>();
        for (MailMessage message : (List<MailMessage>) ids) { // NB: identifier is message
            if (!hasPendingChanges(message)) {
                toDelete.add(message.getId());
            }
        }
        try {
            deleteMessages(getDao().queryBuilder().where().in("_id", toDelete).and().eq("account", accountName).query());
            // mRemoved grows by the number of messages passed in, kept ones included, and only
            // when the delete does not throw.
            mRemoved += ids.size();
        } catch (SQLException e) {
        }
    }

    /**
     * True only when the local bitmask is nonzero and ChangesBitmask reports getBit(2), getBit(4)
     * or getBit(8). A zero mask returns false without building the bitmask. The same three checks
     * decide in applyLocalChanges whether the local folder is kept.
     */
    private boolean hasPendingChanges(MailMessage element) {
        boolean ret = false;
        if (element.getLocalChangesBitmask() != 0) {
            ChangesBitmask mask = new ChangesBitmask.Builder(element.getLocalChangesBitmask()).build();
            ret = mask.getBit(2)
                    || mask.getBit(4)
                    || mask.getBit(8);
        }
        return ret;
    }

    @Override
    public void onElementChanged(Identifier oldElement, Identifier newElement, int position) {
        updateIfNotSkipped((MailMessage) oldElement, (MailMessage) newElement, position);
    }

    /**
     * Forwards to the superclass change handling unless the old element's id is in skippedIds from
     * the latest range fetch.
     */
    public void updateIfNotSkipped(MailMessage oldElement, MailMessage newElement, int position) {
        if (!skippedIds.contains(oldElement.getId())) {
            super.onElementChanged(oldElement, newElement, position);
        }
    }

    @Override
    public void mapFrom(Object source, Object destination) {
        mergeMessage((MailMessage) source, (MailMessage) destination);
    }

    /**
     * Snapshots destination's local state, then mapFrom overwrites destination with source values.
     * hasContent and generatedId always revert to the stored values. Thread id and snippet revert
     * only when the incoming values are null or empty, so a stored snippet "Hi" with an empty
     * incoming snippet stays "Hi". With a nonzero local bitmask, pending local edits are
     * reapplied.
     */
    public void mergeMessage(MailMessage source, MailMessage destination) {
        final boolean hasContent = destination.hasContent();
        final int generatedId = destination.getGeneratedId();
        final String threadId = destination.getMailThreadId();
        final String messageSnippet = destination.getSnippet();
        MessageState state = new MessageState(destination.getLocalChangesBitmask(),
                destination.getFolderId(),
                destination.isFlagged(),
                destination.isUnread());

        // The snapshot above must be taken before this call replaces the fields.
        destination.mapFrom(source, destination);

        destination.setHasContent(hasContent);
        destination.setGeneratedId(generatedId);
        if (destination.getMailThreadId() == null) {
            destination.setMailThreadId(threadId);
        }
        if (TextUtils.isEmpty(destination.getSnippet())) {
            destination.setSnippet(messageSnippet);
        }
        if (state.getLocalChangesBitmask() != 0) {
            applyLocalChanges(destination, state);
        }
    }

    /**
     * Restores the pending bitmask, then for each reported bit keeps the local value over the
     * server's. If getBit(0) is set, a message read locally (unread false) stays read even when
     * the server says unread true. getBit(1) guards flagged, and getBit(2), getBit(4) or getBit(8)
     * keep the local folder.
     */
    private void applyLocalChanges(MailMessage destination, MessageState state) {
        destination.setLocalChangesBitmask(state.getLocalChangesBitmask());
        ChangesBitmask bitmask = new ChangesBitmask.Builder(state.getLocalChangesBitmask()).build();
        if (bitmask.getBit(0)) {
            destination.setUnread(state.isUnread());
        }
        if (bitmask.getBit(1)) {
            destination.setFlagged(state.isFlagged());
        }
        if (bitmask.getBit(2)
                || bitmask.getBit(4)
                || bitmask.getBit(8)) {
            destination.setFolderId(state.getFolderId());
        }
    }

    @Override
    public void onElementAdded(Identifier element, int insertPosition) {
        addMessage((MailMessage) element, insertPosition);
    }

    /**
     * Marks hasContent from the content table, then inserts, and mAdded counts only successful
     * inserts. If the insert throws and a row with the same _id and account exists, it falls back
     * to updateExisting; otherwise the element is not stored.
     */
    public void addMessage(MailMessage element, int insertPosition) {
        try {
            element.setHasContent(hasStoredContent(element));
            getDao().create(element);
            mAdded++;
        } catch (SQLException e) {
            String errorMessage = "unable to insert " + element + ", element.getId ==" + element.getId() + ",account = " + element.getAccountName();
            if (isStored(element)) {
                updateExisting(element, insertPosition);
            }
        }
    }

    /**
     * True when at least one content row has this message's _id under the account. Only the id
     * column is fetched, since presence is all that is checked.
     */
    private boolean hasStoredContent(MailMessage element) throws SQLException {
        List<MailMessageContent> contents = messageContentDao.queryBuilder().selectColumns("id").where()
                .eq("_id", element.getId())
                .and()
                .eq("account", accountName)
                .query();
        return contents != null && !contents.isEmpty();
    }

    /**
     * Loads the stored row for the same _id and account and runs skip-checked change handling with
     * the incoming element as old and the stored row as new. The skip check therefore keys on the
     * incoming id.
     */
    private void updateExisting(MailMessage element, int insertPosition) {
        try {
            MailMessage existing = (MailMessage) getDao().queryBuilder().where().eq("_id", element.getId()).and().eq("account", accountName).queryForFirst();
            if (existing != null) {
                updateIfNotSkipped(element, existing, insertPosition);
            }
        } catch (SQLException e) {
            String errorMessage = "unable to update " + element + ", element.getId ==" + element.getId() + ",account = " + element.getAccountName();
        }
    }

    /**
     * Immutable snapshot of the destination's local bitmask, folder, flagged and unread state.
     * mergeMessage takes it before mapFrom, and applyLocalChanges reads it back.
     */
    static class MessageState {
        final private int changesBitmask;
        final private long folderId;
        final private boolean flagged;
        final private boolean unread;

        public MessageState(int changesBitmask, long folderId, boolean flagged, boolean unread) {
            this.changesBitmask = changesBitmask;
            this.folderId = folderId;
            this.flagged = flagged;
            this.unread = unread;
        }

        public int getLocalChangesBitmask() {
            return changesBitmask;
        }

        public long getFolderId() {
            return folderId;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public boolean isUnread() {
            return unread;
        }
    }
}
