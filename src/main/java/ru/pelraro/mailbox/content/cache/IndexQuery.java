/*
 * Describes a cache lookup as four groups of conditions keyed by indexed field, plus a limit and
 * an offset. Builder fills the groups. and, or and andBetween create a selector from the field and
 * store it, while andNot and orNot store the raw value. build() passes the builder's maps to the
 * private constructor, and the query exposes them only through the Query getters, for whatever
 * code evaluates it.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IndexQuery implements Query<IndexField<?, ?>> {

    /**
     * Per field, the set of selectors added with and or andBetween.
     */
    private Map<IndexField<?, ?>, Set<IndexSelector<?>>> mAndParams;
    private Map<IndexField<?, ?>, Set<IndexSelector<?>>> mOrParams;
    /**
     * Per field, the raw values added with andNot. No selector is created for these.
     */
    private Map<IndexField<?, ?>, Set<Object>> mAndNotParams;
    private Map<IndexField<?, ?>, Set<Object>> mOrNotParams;
    private int mLimit;
    private int mOffset;

    private IndexQuery(Map<IndexField<?, ?>, Set<IndexSelector<?>>> andParams, Map<IndexField<?, ?>, Set<IndexSelector<?>>> orParams,
                       Map<IndexField<?, ?>, Set<Object>> andNotParams,
                       Map<IndexField<?, ?>, Set<Object>> orNotParams, int limit, int offset) {
        mAndParams = andParams;
        mOrParams = orParams;
        mAndNotParams = andNotParams;
        mOrNotParams = orNotParams;
        mLimit = limit;
        mOffset = offset;
    }

    /**
     * Only the four parameter maps take part in equality and hashing, so two queries that differ
     * only in limit or offset are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexQuery query = (IndexQuery) o;

        if (mAndParams != null ? !mAndParams.equals(query.mAndParams) : query.mAndParams != null)
            return false;
        if (mOrParams != null ? !mOrParams.equals(query.mOrParams) : query.mOrParams != null)
            return false;
        if (mAndNotParams != null ? !mAndNotParams.equals(query.mAndNotParams) : query.mAndNotParams != null)
            return false;
        return !(mOrNotParams != null ? !mOrNotParams.equals(query.mOrNotParams) : query.mOrNotParams != null);

    }

    @Override
    public int hashCode() {
        int result = mAndParams != null ? mAndParams.hashCode() : 0;
        result = 31 * result + (mOrParams != null ? mOrParams.hashCode() : 0);
        result = 31 * result + (mAndNotParams != null ? mAndNotParams.hashCode() : 0);
        result = 31 * result + (mOrNotParams != null ? mOrNotParams.hashCode() : 0);
        return result;
    }

    @Override
    public Map<IndexField<?, ?>, Set<IndexSelector<?>>> getAndParams() {
        return mAndParams;
    }

    @Override
    public Map<IndexField<?, ?>, Set<IndexSelector<?>>> getOrParams() {
        return mOrParams;
    }

    @Override
    public Map<IndexField<?, ?>, Set<Object>> getAndNotParams() {
        return mAndNotParams;
    }

    @Override
    public Map<IndexField<?, ?>, Set<Object>> getOrNotParams() {
        return mOrNotParams;
    }

    @Override
    public int getLimit() {
        return mLimit;
    }

    @Override
    public int getOffset() {
        return mOffset;
    }

    public static class Builder {
        private Map<IndexField<?, ?>, Set<IndexSelector<?>>> andResult = new HashMap<>();
        private Map<IndexField<?, ?>, Set<IndexSelector<?>>> orResult = new HashMap<>();
        private Map<IndexField<?, ?>, Set<Object>> andNotResult = new HashMap<>();
        private Map<IndexField<?, ?>, Set<Object>> orNotResult = new HashMap<>();
        private int mLimit;
        private int mOffset;

        public Builder() {
        }

        /**
         * Starts the query with one or-equals condition, so new Builder(field, 7) is the same as
         * new Builder().or(field, 7).
         */
        public <T> Builder(IndexField<T, ? extends Equals<T>> field, T equalsValue) {
            this();
            or(field, equalsValue);
        }

        public <T extends Comparable<T>> Builder andBetween(IndexField<T, ? extends Between<T>> field, T startValue,
                                                            T endValue) {
            // The field's selector factory supplies a new Between, and its range is set before it
            // is added to the and group.
            Between<T> selector = field.createIndexSelector();
            selector.setFromTo(startValue, endValue);
            addParam(andResult, field, selector);
            return this;
        }

        public <T> Builder and(IndexField<T, ? extends Equals<T>> field, T value) {
            Equals<T> selector = field.createIndexSelector();
            selector.setParam(value);
            addParam(andResult, field, selector);
            return this;
        }

        public <T> Builder or(IndexField<T, ? extends Equals<T>> field, T value) {
            Equals<T> selector = field.createIndexSelector();
            selector.setParam(value);
            addParam(orResult, field, selector);
            return this;
        }

        /**
         * Unlike and and or, the value is stored as is in a set per field, so adding the same
         * value twice keeps one entry.
         */
        public <T> Builder andNot(IndexField<T, ? extends Equals<T>> field, T value) {
            addParam(andNotResult, field, value);
            return this;
        }

        public <T> Builder orNot(IndexField<T, ? extends Equals<T>> field, T value) {
            addParam(orNotResult, field, value);
            return this;
        }

        /**
         * Groups values by field in a HashSet, creating the set on the first value for that field.
         * Duplicates collapse by the value's equals.
         */
        private <T> void addParam(Map<IndexField<?, ?>, Set<Object>> result, IndexField<T, ?> field, T value) {
            Set<Object> values = result.get(field);
            if (values == null) {
                values = new HashSet<>();
                result.put(field, values);
            }
            values.add(value);
        }

        /**
         * Applies the same grouping to selectors. Whether two selectors with equal parameters
         * collapse depends on the selector class's equals.
         */
        private <T> void addParam(Map<IndexField<?, ?>, Set<IndexSelector<?>>> result, IndexField<T, ?> field,
                                  IndexSelector<?> selector) {
            Set<IndexSelector<?>> selectors = result.get(field);
            if (selectors == null) {
                selectors = new HashSet<>();
                result.put(field, selectors);
            }
            selectors.add(selector);
        }

        /**
         * Stored as given with no range check. It stays 0 if never set.
         */
        public Builder limit(int limit) {
            mLimit = limit;
            return this;
        }

        public Builder offset(int offset) {
            mOffset = offset;
            return this;
        }

        /**
         * The built query keeps references to this builder's maps. Conditions added after build()
         * therefore also appear in that query, and building twice yields queries that share the
         * same maps.
         */
        public IndexQuery build() {
            return new IndexQuery(andResult, orResult, andNotResult, orNotResult, mLimit, mOffset);
        }
    }
}
