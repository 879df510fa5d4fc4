/*
 * Answers queries over a buffered cache by combining row lists taken from per-field indexes
 * instead of scanning the items. query applies the clause groups of a Query in a fixed order: OR
 * selectors and OR-NOT keys build up a union, then AND selectors and AND-NOT keys narrow it, and
 * offset and limit trim the list last. The IndexHolder can be swapped whole through updateIndexes,
 * and every step reads whichever holder is current.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;

public abstract class BaseIndexedCache<T extends Comparable<T>, ROW_ID> extends BufferedCacheImpl<T, ROW_ID>
        implements IndexUpdatableCache<ROW_ID, T>, Queryable<T, IndexField<?, ?>>{

    /**
     * Replaced as a whole by updateIndexes rather than edited in place.
     */
    private IndexHolder<?, T> mIndexHolder;

    public BaseIndexedCache(MailboxContext mailboxContext, ResourceObservable stub, IndexHolder<ROW_ID, T> indexes) {
        super(mailboxContext, stub);
        mIndexHolder = indexes;
    }

    public IndexHolder<?, T> getIndexHolder() {
        return mIndexHolder;
    }

    @Override
    public void updateIndexes(IndexHolder<ROW_ID, T> indexHolder) {
        mIndexHolder = indexHolder;
    }

    /**
     * The result starts as null, meaning no clause has run yet, and the first clause that runs
     * creates the list. With no index nothing runs, and an empty list is returned. Example: an OR
     * selecting rows {a, b} followed by an AND selecting {b, c} leaves {b}.
     */
    @Override
    public List<T> query(Query<IndexField<?, ?>> queryStmt) {
        List<T> result = null;
        if (mIndexHolder.hasIndex()) {
            result = execOr(queryStmt.getOrParams(), null);
            result = execOrNot(queryStmt.getOrNotParams(), result);
            result = execAnd(queryStmt.getAndParams(), result);
            result = execAndNot(queryStmt.getAndNotParams(), result);
        }
        return trimToOffsetAndLimit(queryStmt, result);
    }

    /**
     * Returns an empty list when there is no result or the offset is at or past its end. Example
     * with 10 rows and offset 3: limit 4 gives subList(3, 7), and limit 0 gives subList(3, 10).
     * With offset 0 and limit 0 the list is kept as is. The sublist is a view of the result list.
     */
    private List<T> trimToOffsetAndLimit(Query<IndexField<?, ?>> queryStmt, List<T> result) {
        if (result != null && queryStmt.getOffset() < result.size()) {
            int counter = Math.max(0, queryStmt.getOffset());
            int limit = Math.max(0, queryStmt.getLimit());
            // a limit of zero means "up to the end"
            if (counter > 0 || limit > 0) {
                result = result.subList(counter, limit == 0 ? result.size() : Math.min(result.size(), limit + counter));
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Each selector of each field narrows the result; if no clause ran before, the first
     * selector's rows become the result instead. Example: result {a, b, c} and selector rows {b,
     * c, d} leave {b, c}.
     */
    @SuppressWarnings("unchecked")
    private List<T> execAnd(Map<IndexField<?, ?>, Set<IndexSelector<?>>> andMap, List<T> result) {
        for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : andMap.entrySet()) {
            IndexField<?, ?> field = entry.getKey();
            Index<?, T> index = mIndexHolder.getIndex(field);
            Set<IndexSelector<?>> selectors = entry.getValue();
            for (IndexSelector<?> selector : selectors) {
                Collection<? extends List<T>> values = selector.select((Index) index);
                if (result == null) {
                    result = initResult(values);
                } else {
                    Set<T> res = new LinkedHashSet<>();
                    for (List<T> item : values) {
                        res.addAll(item);
                    }
                    result.retainAll(res);
                }
            }
        }
        return result;
    }

    /**
     * For each field, collects the rows of every index key not in the excluded set and keeps only
     * those rows. Example: with keys 1, 2 and 3 and key 2 excluded, rows filed under 1 or 3
     * remain.
     */
    private List<T> execAndNot(Map<IndexField<?, ?>, Set<Object>> andNotParams, List<T> result) {
        for (Map.Entry<IndexField<?, ?>, Set<Object>> entry : andNotParams.entrySet()) {
            IndexField<?, ?> field = entry.getKey();
            Index<?, T> index = mIndexHolder.getIndex(field);
            Set<Object> selectors = entry.getValue();
            Set<T> res = null;
            // Scans all keys of the field's index; res stays null when every key is excluded or
            // the index has no keys.
            for (Object key : index.keySet()) {
                if (!selectors.contains(key)) {
                    Collection<? extends List<T>> values = ((Index<Object, T>) index).select(key);
                    if (res == null) {
                        res = new LinkedHashSet<>();
                    }

                    for (List<T> item : values) {
                        res.addAll(item);
                    }
                }
            }
            // If no key stays, nothing matches and the result is emptied. When result started as
            // null, it is set from the rows of all remaining keys.
            if (result == null) {
                result = new SortedUniqueList<T>();
                if (res != null) {
                    result.addAll(res);
                }
            } else if (res != null) {
                result.retainAll(res);
            } else {
                // ничего не нашли
                result.clear();
            }
        }

        return result;
    }

    /**
     * Adds the rows of every selector of every field to one growing result, so the OR clauses
     * combine as a union.
     */
    private List<T> execOr(Map<IndexField<?, ?>, Set<IndexSelector<?>>> orParams, List<T> result) {
        for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : orParams.entrySet()) {
            IndexField<?, ?> field = entry.getKey();
            Index<?, T> index = mIndexHolder.getIndex(field);
            Set<IndexSelector<?>> selectors = entry.getValue();
            for (IndexSelector<?> selector : selectors) {
                result = execOrCore(selector, index, result);
            }
        }
        return result;
    }

    /**
     * Unions the rows of every index key not in the excluded set. With keys 1, 2 and 3 and key 2
     * excluded, the rows under 1 and 3 are added.
     */
    private List<T> execOrNot(Map<IndexField<?, ?>, Set<Object>> orNotParams, List<T> result) {
        for (Map.Entry<IndexField<?, ?>, Set<Object>> entry : orNotParams.entrySet()) {
            IndexField<?, ?> field = entry.getKey();
            Index<?, T> index = mIndexHolder.getIndex(field);
            Set<Object> selectors = entry.getValue();
            for (Object key : index.keySet()) {
                if (!selectors.contains(key)) {
                    result = execOrCore(key, index, result);
                }
            }
        }

        return result;
    }

    /**
     * Creates the result on first use, then adds every row of every list the selector returns.
     */
    @SuppressWarnings("unchecked")
    private List<T> execOrCore(IndexSelector<?> selector, Index<?, T> index, List<T> result) {
        Collection<? extends List<T>> values = selector.select((Index) index);
        if (result == null) {
            result = new SortedUniqueList<T>();
        }
        for (List<T> item : values) {
            for (T ri : item) {
                result.add(ri);
            }
        }
        return result;
    }

    /**
     * Same as the selector form, but picks the lists by a plain key through Index.select.
     */
    @SuppressWarnings("unchecked")
    private List<T> execOrCore(Object key, Index<?, T> index, List<T> result) {
        Collection<? extends List<T>> values = ((Index<Object, T>) index).select(key);
        if (result == null) {
            result = new SortedUniqueList<T>();
        }
        for (List<T> item : values) {
            for (T ri : item) {
                result.add(ri);
            }
        }
        return result;
    }

    /**
     * Copies the rows of the first AND selector into a new SortedUniqueList, so later retainAll
     * calls change only this list and not the index's lists.
     */
    private List<T> initResult(Collection<? extends List<T>> values) {
        List<T> result;
        result = new SortedUniqueList<T>();
        for (List<T> item : values) {
            for (T ri : item) {
                result.add(ri);
            }
        }
        return result;
    }
}
