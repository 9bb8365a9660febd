/*
 * An LruCache with maxSize passed through. Without a sizeOf override each entry counts as 1, so
 * maxSize is an entry count.
 */
package cache;

import android.util.LruCache;

/**
 * Least-recently-used cache of drawables, keyed by their package path.
 */
public class DrawableLruCache<K, V> extends LruCache<K, V> {
    public DrawableLruCache(int maxSize) {
        super(maxSize);
    }
}
