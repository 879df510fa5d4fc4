/*
 * Maps strings to values in a ternary search tree: each node holds one character, left and right
 * lead to smaller and larger characters at the same key position, and mid moves to the next
 * position. A node with a non-null value marks the end of a stored key, so a stored null reads the
 * same as an absent key. mSize and mKeySet are kept in step with the tree on put, remove and
 * clear, and keySet returns the live set. The copy constructor deep-copies nodes and values
 * through Copyable.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class TernarySearchTrie<V extends Copyable<V>> implements Trie<V> {

    private Node<V> mRoot;
    private int mSize;
    /**
     * Tracked next to the trie so keySet needs no walk.
     */
    private final Set<String> mKeySet;

    public TernarySearchTrie() {
        mRoot = null;
        mKeySet = new HashSet<>();
    }

    public TernarySearchTrie(TernarySearchTrie<V> cpy) {
        mRoot = cpy.copy();
        mSize = cpy.size();
        mKeySet = new HashSet<>(cpy.keySet());
    }

    @Override
    public void put(String key, V val) {
        // Counted only when the key has no value yet, so replacing a value leaves the size
        // unchanged.
        if (!contains(key)) {
            ++mSize;
            mKeySet.add(key);
        }
        mRoot = put(mRoot, key, val, 0);
    }

    @Override
    public V get(String key) {
        Node<V> node = get(mRoot, key, 0);
        return node != null ? node.value : null;
    }

    @Override
    public void remove(String key) {
        // The recursive remove lowers mSize itself, and only when it actually cleared a value.
        mRoot = remove(mRoot, key, 0);
        mKeySet.remove(key);
    }

    @Override
    public boolean contains(String key) {
        return get(key) != null;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void clear() {
        mRoot = null;
        mSize = 0;
        mKeySet.clear();
    }

    @Override
    public Set<String> keySet() {
        return mKeySet;
    }

    @Override
    public Collection<V> select(String prefix) {
        Queue<V> queue = new LinkedList<>();
        // The node for the prefix's last character holds the exact match, and its mid subtree
        // holds every longer key: with keys "ab" and "abc", select("ab") yields the value of "ab"
        // and then that of "abc".
        Node<V> node = get(mRoot, prefix, 0);
        if (node != null) {
            if (node.value != null) {
                queue.offer(node.value);
            }
            collect(node.mid, new StringBuilder(prefix), queue);
        }
        return queue;
    }

    /**
     * Visits left, then this node's value, then mid, then right, which emits values in ascending
     * key order; the character is appended only for the mid walk and removed before going right.
     */
    private void collect(Node<V> x, StringBuilder prefix, Queue<V> queue) {
        if (x == null) return;
        collect(x.left, prefix, queue);
        if (x.value != null) {
            queue.offer(x.value);
        }
        collect(x.mid, prefix.append(x.c), queue);
        prefix.deleteCharAt(prefix.length() - 1);
        collect(x.right, prefix, queue);
    }

    private Node<V> get(Node<V> node, String key, int index) {
        if (node == null) {
            return null;
        }
        // An empty key throws here once the tree has a root; with a null root it returns null
        // first.
        char c = key.charAt(index);
        if (c < node.c) {
            return get(node.left, key, index);
        } else if (c > node.c) {
            return get(node.right, key, index);
        } else if (index < key.length() - 1) {
            return get(node.mid, key, index + 1);
        } else {
            return node;
        }
    }

    private Node<V> put(Node<V> x, String key, V val, int index) {
        // An empty key throws here even on an empty tree.
        char c = key.charAt(index);
        if (x == null) {
            x = new Node<>();
            x.c = c;
        }
        if (c < x.c) {
            x.left = put(x.left, key, val, index);
        } else if (c > x.c) {
            x.right = put(x.right, key, val, index);
        } else if (index < key.length() - 1) {
            x.mid = put(x.mid, key, val, index + 1);
        } else {
            x.value = val;
        }
        return x;
    }

    private Node<V> remove(Node<V> x, String key, int index) {
        if (x == null) {
            return null;
        }
        char c = key.charAt(index);
        if (c < x.c) {
            x.left = remove(x.left, key, index);
        } else if (c > x.c) {
            x.right = remove(x.right, key, index);
        } else if (index < key.length() - 1) {
            x.mid = remove(x.mid, key, index + 1);
        } else if (x.value != null) {
            x.value = null;
            mSize--;
        }
        // Leaf nodes with no value and no children are unlinked.
        if (x.value == null && x.left == null && x.right == null && x.mid == null) {
            return null;
        }
        return x;
    }

    private Node<V> copy() {
        return mRoot != null ? mRoot.copy() : null;
    }

    /**
     * The character c is assigned after construction, by put or by copy.
     */
    class Node<T extends Copyable<T>> {

        char c;
        Node<T> left, mid, right;
        T value;

        Node() {
        }

        Node(T value, Node<T> left, Node<T> mid, Node<T> right) {
            this.value = value;
            this.left = left;
            this.mid = mid;
            this.right = right;
        }

        /**
         * Deep copy of the subtrees and values.
         */
        Node<T> copy() {
            Node<T> left = this.left != null ? this.left.copy() : null;
            Node<T> mid = this.mid != null ? this.mid.copy() : null;
            Node<T> right = this.right != null ? this.right.copy() : null;
            T value = this.value != null ? this.value.copy() : null;
            Node<T> node = new Node<>(value, left, mid, right);
            node.c = c;
            return node;
        }
    }
}
