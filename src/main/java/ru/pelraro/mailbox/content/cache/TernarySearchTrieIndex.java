/*
 * Word index over text: put normalizes a key, lowercases it, splits it on whitespace and adds the
 * value to a sorted unique list stored under each word in the trie. get returns the list for one
 * exact word, and select returns the lists for the words the trie matches for a key. remove takes
 * the value out of each word's list and drops any word whose list becomes empty.
 */
package ru.pelraro.mailbox.content.cache;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Set;

import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;

public class TernarySearchTrieIndex<V extends Comparable<V>> implements Index<String, V> {

    private TernarySearchTrie<SortedUniqueList<V>> mTrie;

    public TernarySearchTrieIndex() {
        mTrie = new TernarySearchTrie<>();
    }

    /**
     * Each word gets a new list, so lists are not shared with the source, while the values in them
     * are.
     */
    private TernarySearchTrieIndex(TernarySearchTrie<SortedUniqueList<V>> trie) {
        mTrie = new TernarySearchTrie<>();
        for (String key : trie.keySet()) {
            mTrie.put(key, new SortedUniqueList<>(trie.get(key)));
        }
    }

    @Override
    public V put(String key, V value) {
        // An empty key indexes nothing and returns null.
        if (!key.isEmpty()) {
            String query = SearchLocalCommand.normalizeQuery(key).toLowerCase();
            String[] words = query.split("\\s+");
            for (String word : words) {
                SortedUniqueList<V> old = get(word);
                if (old == null) {
                    old = new SortedUniqueList<>();
                    // The trie holds this same list object, so the add below reaches the stored
                    // list.
                    mTrie.put(word, old);
                }
                old.add(value);
            }
            return value;
        }
        return null;
    }

    @Nullable
    @Override
    public SortedUniqueList<V> get(String key) {
        return mTrie.get(key);
    }

    @Override
    public void remove(String key, V value) {
        String query = SearchLocalCommand.normalizeQuery(key);
        String[] words = query.split("\\s+");
        for (String word : words) {
            SortedUniqueList<V> old = get(word);
            if (old != null) {
                old.remove(value);
                if (old.isEmpty()) {
                    mTrie.remove(word);
                }
            }
        }
    }

    @Override
    public Set<String> keySet() {
        return mTrie.keySet();
    }

    @Override
    public Collection<SortedUniqueList<V>> values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return mTrie.size();
    }

    @Override
    public void clear() {
        mTrie.clear();
    }

    @Override
    public Collection<SortedUniqueList<V>> select(String key) {
        return mTrie.select(key);
    }

    @Override
    public Index<String, V> copy() {
        return new TernarySearchTrieIndex<>(mTrie);
    }
}
