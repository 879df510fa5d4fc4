/*
 * Defines the fixed set of named index fields used to query cached objects. Each field pairs a
 * name with a factory that builds a new selector of the matching kind. Most fields yield Equals
 * selectors, which match one key value; DATE yields a Between selector built for Comparable keys.
 * createIndexSelector hands out a new, unconfigured selector on each call.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Date;

public class CacheIndexField<T, S extends IndexSelector<T>> implements IndexField<T, S> {
    /**
     * Each constant's name is what toString returns; the String, Long and Boolean fields all take
     * Equals selectors.
     */
    public static final IndexField<String, Equals<String>> ACCOUNT = new CacheIndexField<String, Equals<String>>("ACCOUNT", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> THREAD = new CacheIndexField<String, Equals<String>>("THREAD", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> TO = new CacheIndexField<String, Equals<String>>("TO", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> FROM = new CacheIndexField<String, Equals<String>>("FROM", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> SUBJECT = new CacheIndexField<String, Equals<String>>("SUBJECT", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> SNIPPET = new CacheIndexField<String, Equals<String>>("SNIPPET", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<Long, Equals<Long>> FOLDER = new CacheIndexField<Long, Equals<Long>>("FOLDER", new IndexSelectorDefaultFactory<Long>());
    public static final IndexField<Boolean, Equals<Boolean>> IS_NEW = new CacheIndexField<Boolean, Equals<Boolean>>("IS_NEW", new IndexSelectorDefaultFactory<Boolean>());
    public static final IndexField<Boolean, Equals<Boolean>> IS_MARKED = new CacheIndexField<Boolean, Equals<Boolean>>("IS_MARKED", new IndexSelectorDefaultFactory<Boolean>());
    public static final IndexField<Boolean, Equals<Boolean>> HAS_ATTACH = new CacheIndexField<Boolean, Equals<Boolean>>("HAS_ATTACH", new IndexSelectorDefaultFactory<Boolean>());
    public static final IndexField<String, Equals<String>> BODY = new CacheIndexField<String, Equals<String>>("BODY", new IndexSelectorDefaultFactory<String>());
    /**
     * DATE is the only field with a Between selector, made by the factory that requires Comparable
     * keys, which Date satisfies.
     */
    public static final IndexField<Date, Between<Date>> DATE = new CacheIndexField<Date, Between<Date>>("DATE", new IndexSelectorBetweenFactory<Date>());

    private final String mName;
    private final IndexSelectorFactory<T, S> mIndexSelectorFactory;

    public CacheIndexField(String name, IndexSelectorFactory<T, S> indexSelectorFactory) {
        mName = name;
        mIndexSelectorFactory = indexSelectorFactory;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public S createIndexSelector() {
        // The factory makes a new selector on each call, so a parameter set for one query stays
        // with that selector and is not seen by another.
        return mIndexSelectorFactory.createIndexSelector();
    }

    static class IndexSelectorDefaultFactory<T> implements IndexSelectorFactory<T, Equals<T>> {
        /**
         * Private constructor; the enclosing class can still create instances, as the constants
         * above do.
         */
        private IndexSelectorDefaultFactory() {}

        @Override
        public Equals<T> createIndexSelector() {
            return new Equals<T>();
        }
    }

    static class IndexSelectorBetweenFactory<T extends Comparable<T>> implements IndexSelectorFactory<T, Between<T>> {
        private IndexSelectorBetweenFactory() {}

        @Override
        public Between<T> createIndexSelector() {
            return new Between<T>();
        }
    }

    /**
     * Supplies selectors of type S for keys of type T; both factories above implement it.
     */
    interface IndexSelectorFactory<T, S extends IndexSelector<T>> {
        S createIndexSelector();
    }
}
