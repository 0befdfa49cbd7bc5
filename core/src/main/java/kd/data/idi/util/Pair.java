/*
 * Holds a final key and value reference and is Serializable; its package falls under the prefix
 * SafeObjectInputStream admits.
 */
package kd.data.idi.util;

import java.io.Serializable;

/**
 * 键值对
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;

    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * Only toString is overridden, so equals and hashCode remain identity-based.
     */
    @Override
    public String toString() {
        return key + "=" + value;
    }
}
