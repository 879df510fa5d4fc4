/*
 * Bridges the untyped DbMergerDelegate hooks to MailMessage methods for search results. As
 * written, storage checks report nothing stored, removals report zero rows, updates and deletions
 * do nothing, and only additions reach the database. Range queries and merging throw
 * UnsupportedOperationException unless a subclass overrides the typed methods.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Each base-class hook is routed to a typed method by cast.
 */
@LogConfig(logLevel = Level.V, logTag = "SearchMailsMergerDelegate")
public class SearchMailsMergerDelegate extends DbMergerDelegate {

    public SearchMailsMergerDelegate(Dao dao) {
        super(dao);
    }

    @Override
    public PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder queryBuilder, Identifier top, Identifier bottom, List newElements) throws SQLException {
        // These are unchecked casts: an element that is not a MailMessage fails with
        // ClassCastException here rather than in the typed method.
        return prepareRangeQuery((QueryBuilder<MailMessage, Integer>) queryBuilder, (MailMessage) top, (MailMessage) bottom, (List<MailMessage>) newElements);
    }

    protected PreparedQuery<MailMessage> prepareRangeQuery(QueryBuilder<MailMessage, Integer> queryBuilder, MailMessage top, MailMessage bottom, List<MailMessage> newElements) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Called for each changed element via onElementChanged; the empty body leaves the stored row
     * as it is.
     */
    public void updateIfNotSkipped(MailMessage stored, MailMessage x, int position) {
    }


    /**
     * Reached from mapFrom, so any merge attempt on this class fails with
     * UnsupportedOperationException.
     */
    public void mergeMessage(MailMessage from, MailMessage to) {
        throw new UnsupportedOperationException();
    }

    public boolean isStored(MailMessage message) {
        return false;
    }

    public int removeAboveMessage(MailMessage message) {
        return 0;
    }

    public int removeBelowMessage(MailMessage message) {
        return 0;
    }

    /**
     * Inserts the incoming message directly through the DAO; position is not used.
     */
    public void addMessage(MailMessage element, int position) {
        try {
            // The flag is cleared before create, so the stored row records that the message has no
            // content.
            element.setHasContent(false);
            getDao().create(element);
            // mAdded counts only successful inserts, since a failing create jumps to the catch
            // before this line.
            mAdded++;
            String logmsg = "insertOK " + element + ", element.getId ==" + element.getId() + ",account = "+element.getAccountName();

        } catch (SQLException e) {
            String logmsg = "unable to insert " + element + ", element.getId ==" + element.getId() + ",account = "+element.getAccountName();
        }
    }

    @Override
    public boolean hasElement(Identifier top) {
        // hasElement is answered by isStored, which here always returns false.
        return isStored((MailMessage) top);
    }

    @Override
    public int removeBottom(Identifier bottom) {
        // removeBottom returns removeBelowMessage's result, which here is always 0.
        return removeBelowMessage((MailMessage) bottom);
    }

    @Override
    public int removeTop(Identifier top) {
        // removeTop delegates to removeAboveMessage, which here always reports 0 removed.
        return removeAboveMessage((MailMessage) top);
    }

    @Override
    public void onElementAdded(Identifier element, int position) {
        addMessage((MailMessage) element, position);
    }

    @Override
    public void onElementChanged(Identifier stored, Identifier x, int position) {
        updateIfNotSkipped((MailMessage) stored, (MailMessage) x, position);
    }

    @Override
    public void mapFrom(Object from, Object stored) {
        mergeMessage((MailMessage) from, (MailMessage) stored);
    }

    /**
     * Deleted elements are ignored, so nothing is removed from storage for them.
     */
    @Override
    public void onElementsDeleted(List elements, int position) {

    }
}
