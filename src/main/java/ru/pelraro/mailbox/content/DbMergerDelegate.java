/*
 * Persists the result of a content merge through an ORMLite Dao. The merger's callbacks for
 * deleted, changed and added elements become delete, update and createOrUpdate calls. Three
 * counters record how many rows each kind of change touched. Subclasses supply the query that
 * selects the stored rows matching a response range, and also mapFrom, which copies state from the
 * stored element onto the incoming one before it is written. Read failures fall back to an empty
 * list or zero, while write failures are rethrown as IllegalStateException.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DbMergerDelegate")
public abstract class DbMergerDelegate<T extends Identifier<?>, ID> extends ContentMerger.ContentMergerDelegate<T> implements EntityMapper<T> {

    private final Dao<T, ID> mDao;
    /**
     * Nothing here resets the counters, so they keep adding up across every merge run with the
     * same delegate.
     */
    public int mAdded;
    protected int mChanged;
    public int mRemoved;

    public DbMergerDelegate(Dao<T, ID> dao) {
        mDao = dao;
    }

    public DbMergerDelegate(Dao<T, ID> dao, Comparator<T> comparator) {
        super(comparator);
        mDao = dao;
    }

    @Override
    public List<T> getCorrespondingRange(T top, T bottom, List<T> notFiltered) {
        List<T> res;
        try {
            // Each call builds the query from a fresh builder. On SQLException the returned range
            // is empty rather than an error.
            res = mDao.query(prepareCorrespondingRangeQuery(mDao.queryBuilder(), top, bottom, notFiltered));
        } catch (SQLException e) {
            e.printStackTrace();
            res = new ArrayList<>();
        }
        return res;
    }

    @Override
    public long getWholeDatasetSize() {
        long res;
        try {
            // Counts every row the Dao manages, with no filter; a failed count reports 0.
            res = mDao.countOf(mDao.queryBuilder().setCountOf(true).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            res = 0;
        }
        return res;
    }

    @Override
    public void onMergeStarted(List<T> itemsOfResponse) {
        super.onMergeStarted(itemsOfResponse);
    }

    @Override
    public void onMergeCompleted() {
        super.onMergeCompleted();
    }

    @Override
    public void onElementsDeleted(List<T> toBeDeleted, int position) {
        super.onElementsDeleted(toBeDeleted, position);
        try {
            // mRemoved grows by the number of rows the Dao reports as deleted, which can be lower
            // than toBeDeleted.size() when some rows no longer exist.
            mRemoved += mDao.delete(toBeDeleted);
        } catch (SQLException e) {
            throw new IllegalStateException("Can't delete elements", e);
        }
    }

    @Override
    public void onElementChanged(T oldElement, T newElement, int position) {
        super.onElementChanged(oldElement, newElement, position);
        // mapFrom runs before the update, so fields carried over from the stored element are part
        // of what gets written.
        mapFrom(oldElement, newElement);
        try {
            mDao.update(newElement);
            ++mChanged;
        } catch (SQLException e) {
            throw new IllegalStateException("Can't update element", e);
        }
    }

    @Override
    public void onElementAdded(T newElement, int position) {
        super.onElementAdded(newElement, position);
        try {
            // createOrUpdate means an element whose id already exists is updated instead of
            // failing, but it is still counted in mAdded.
            mDao.createOrUpdate(newElement);
            ++mAdded;
        } catch (SQLException e) {
            throw new IllegalStateException("Can't add element ", e);
        }
    }

    public Dao<T, ID> getDao() {
        return mDao;
    }

    /**
     * Implementations build the filter for stored rows between top and bottom; notFiltered is
     * passed through from the merger unchanged.
     */
    public abstract PreparedQuery<T> prepareCorrespondingRangeQuery(
            QueryBuilder<T, ID> builder, T top, T bottom, List<T> notFiltered)
            throws SQLException;
}
