/*
 * Checks TernarySearchTrie as a prefix-keyed store of Copyable values: prefix selection, removal
 * of one key among neighbours, and the copy constructor and clear. Word is the smallest Copyable,
 * carrying its key as text so results compare as strings.
 */
package ru.pelraro.mailbox.content.cache;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TernarySearchTrieTest {

    static class Word implements Copyable<Word> {
        final String text;

        Word(String text) {
            this.text = text;
        }

        @Override
        public Word copy() {
            // Returns a distinct Word with the same text.
            return new Word(text);
        }
    }

    private static TernarySearchTrie<Word> trieOf(String... keys) {
        TernarySearchTrie<Word> trie = new TernarySearchTrie<>();
        for (String key : keys) {
            trie.put(key, new Word(key));
        }
        return trie;
    }

    private static List<String> texts(Iterable<Word> words) {
        List<String> result = new ArrayList<>();
        for (Word word : words) {
            result.add(word.text);
        }
        return result;
    }

    @Test
    public void selectReturnsEachKeyUnderThePrefixOnce() {
        // "al" shares only its first letter with the "an" keys and must not appear; "ann" is both
        // a key and a prefix of "anna", and each must be reported once.
        TernarySearchTrie<Word> trie = trieOf("anna", "ann", "bob", "andrew", "al");
        List<String> found = texts(trie.select("an"));
        // Sorted because the order select returns is not part of what is checked.
        Collections.sort(found);
        assertEquals(Arrays.asList("andrew", "ann", "anna"), found);
        assertEquals(Collections.singletonList("bob"), texts(trie.select("b")));
    }

    @Test
    public void removeClearsOnlyTheGivenKey() {
        // Inserted in this order, "a" sits left of "b" and "ab" hangs below "a", so removing "a"
        // must clear only its value and keep "ab" reachable.
        TernarySearchTrie<Word> trie = trieOf("b", "a", "c", "ab");
        trie.remove("a");
        assertNull(trie.get("a"));
        assertTrue(trie.contains("b"));
        assertTrue(trie.contains("c"));
        assertTrue(trie.contains("ab"));
        // Removing an absent key changes nothing, so the size stays at 3.
        trie.remove("zz");
        assertEquals(3, trie.size());
    }

    @Test
    public void copyKeepsKeysAndClearForgetsThem() {
        TernarySearchTrie<Word> trie = trieOf("mail", "map");
        TernarySearchTrie<Word> copy = new TernarySearchTrie<>(trie);
        assertEquals("map", copy.get("map").text);
        assertEquals(2, copy.select("ma").size());
        // The original is cleared after copying; a trie copied from it afterwards holds nothing.
        trie.clear();
        assertTrue(trie.isEmpty());
        assertTrue(trie.keySet().isEmpty());
        assertFalse(new TernarySearchTrie<>(trie).contains("mail"));
    }
}
