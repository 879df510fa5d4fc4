/*
 * Builds a word index over an Apache Commons PatriciaTrie. Each key string is normalized,
 * lowercased and split on whitespace, and every resulting word maps to a SortedUniqueList of
 * values. select() walks the trie by prefix, which gives prefix search over words. remove() takes
 * the value out of each word's list and drops words whose lists become empty.
 */
package ru.pelraro.mailbox.content.cache;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.trie.PatriciaTrie;

import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;

public class PatriciaTrieIndex<V extends Comparable<V>> implements Index<String, V> {

    private static Pattern sSpacePattern = Pattern.compile("\\s+");

    /**
     * There is one list per word, so a value indexed under several words appears in several lists.
     */
    private PatriciaTrie<SortedUniqueList<V>> mTrie = new PatriciaTrie<>();

    public PatriciaTrieIndex() {
    }

    private PatriciaTrieIndex(PatriciaTrie<SortedUniqueList<V>> oldTrie) {
        for (Map.Entry<String, SortedUniqueList<V>> entry : oldTrie.entrySet()) {
            mTrie.put(entry.getKey(), new SortedUniqueList<V>(entry.getValue()));
        }
    }

    @Override
    public V put(String key, V value) {
        // An empty key indexes nothing and returns null. Otherwise the same value is returned
        // after it is added to the list of each word. For example, a normalized key "hello world"
        // adds the value under both "hello" and "world".
        if (!key.isEmpty()) {
            String normalizedKey = SearchLocalCommand.normalizeQuery(key);
            String[] words = sSpacePattern.split(normalizedKey.toLowerCase());
            for (String word : words) {
                SortedUniqueList<V> values = get(word);
                if (values == null) {
                    values = new SortedUniqueList<>();
                    mTrie.put(word, values);
                }
                values.add(value);
            }
        } else {
            value = null;
        }
        return value;
    }

    @Nullable
    @Override
    public SortedUniqueList<V> get(String key) {
        return mTrie.get(key);
    }

    @Override
    public void remove(String key, V object) {
        key = SearchLocalCommand.normalizeQuery(key);
        String[] words = sSpacePattern.split(key);
        // A word whose list becomes empty is removed from the trie, so keySet() and size() count
        // only words that still have values.
        for (String word : words) {
            SortedUniqueList<V> values = get(word);
            if (values != null) {
                values.remove(object);
                if (values.isEmpty()) {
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
        return mTrie.values();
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
    public Collection<SortedUniqueList<V>> select(String wildcard) {
        // prefixMap returns every word that starts with the given text. For example, "he" matches
        // both "hello" and "help", and a value stored under both words is returned in both lists.
        return mTrie.prefixMap(wildcard).values();
    }

    @Override
    public Index<String, V> copy() {
        // The private constructor wraps each word's list in a new SortedUniqueList, so the copy's
        // lists are separate list objects.
        return new PatriciaTrieIndex<V>(mTrie);

    }

}
