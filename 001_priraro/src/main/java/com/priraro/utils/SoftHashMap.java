package com.priraro.utils;

import com.priraro.common.SimpleMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Provider;

/**
 *
 * A Map implementation with the following characteristics: <ul>
 *
 * <li><p>implements both the {@link java.util.Map} and
 * {@link com.priraro.common.SimpleMap} interfaces.</p></li>
 *
 * <li><p>Keys and values are held through
 * {@link java.lang.ref.SoftReference SoftReference}s, so entries may be
 * reclaimed by the GC;</p></li>
 *
 * <li><p>Recently used values are additionally held strongly in a bounded
 * LRU cache, which keeps them from being garbage collected.</p></li>
 *
 * </ul>
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> implements SimpleMap<K, V> {

    /** The internal HashMap that will hold the SoftReference. */
    private Map<SoftWrapper<K>, SoftReference<V>> hash;

    /** The number of "hard" references to hold internally. */
    public static final int HARD_SIZE = 32;

    /** The internal HashMap that will hold the "hard" reference to a
     * limited-sized set of values. This prevents the most recently added values
     * from being garbage collected by the Java runtime.
     */
    private Map<K, V> hardCache;

    /** The ReferenceQueue is polled to determine what references have
     * been garbage collected.
     */
    private ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    /**
     * Construct a new, empty SoftHashMap with a default capacity of 32.
     */
    public SoftHashMap() { this(HARD_SIZE); }
    /**
     * Construct a new, empty SoftHashMap with the given capacity.
     * @param hardSize - The "hard" reference cache size; no hard cache is kept if it is &lt;= 0.
     */
    public SoftHashMap(int hardSize) { hash = new ConcurrentHashMap<SoftWrapper<K>,SoftReference<V>>(hardSize);
        // With hardSize <= 0 hardCache stays null, which is why every hard-cache access below
        // checks for null. hardSize is also the soft map's initial capacity.
        if (hardSize > 0)
            hardCache = Collections.synchronizedMap(new LruMap<K,V>(hardSize));
    }

    /**
     * Construct a new, empty SoftHashMap with the given capacity and load factor.
     * @param hardSize - The "hard" reference cache size; no hard cache is kept if it is &lt;= 0.
     * @param loadFactor - The load factor of the soft reference map.
     */
    public SoftHashMap(int hardSize, float loadFactor) { hash = new ConcurrentHashMap<SoftWrapper<K>,SoftReference<V>>(hardSize,loadFactor);
        if (hardSize > 0)
            hardCache = Collections.synchronizedMap(new LruMap<K,V>(hardSize));
    }

    /**
     * Construct a new SoftHashMap whose hard cache size is twice the size of m
     * (at least 11) and which will contain all of the entries from m.
     * @param m - Map of key-value pairs that will be inserted upon construction.
     */
    public SoftHashMap(Map<K,V> m) { this(Math.max(2*m.size(), 11), (float)0.75); putAll(m); }

    /**
     * Scan the ReferenceQueue and remove the Entry value for any key references that have been garbage collected.
     */
    protected void processQueue() { SoftWrapper<K> sk;
        // Drains every reference the GC has cleared. put registers both key and value wrappers
        // with this queue, so the raw cast covers both kinds.
        while ((sk = (SoftWrapper)queue.poll()) != null)
            hash.remove(sk);
    }
    /**
     * Appends a human-readable representation of this SoftHashMap.
     * @return a String containing the representation.
     */
    @Override public String toString() { return hash.toString(); }
    /**
     * Return the size of this SoftHashMap in terms of key-value pairs.
     * The size is the larger of the hard cache size and the soft map size.
     * @return an integer &gt;= zero.
     */
    @Override public int size() { processQueue();
        // Not the union of the two maps, only the larger count. For example, 32 hard entries and
        // 40 soft entries report 40.
        return Math.max(hardCache == null ? 0 : hardCache.size(),hash.size());
    }
    /**
     * Return boolean true if there are no key-value pairs in this SoftHashMap.
     * @return true if this map is empty.
     */
    @Override public boolean isEmpty() { return size() <= 0; }
    @Override public boolean containsKey(Object key) {
        // A key mapped to null, or whose value was collected, counts as absent. As a side effect,
        // a soft hit is promoted into the hard cache.
        V v = get(key);             //  NOTE!!!  KEYS WITH NO VALUES ARE NOT MEANINGFUL!!
        return null != v;
    }
    /**
     * Return the value associated with the specified key,
     * null if there is no entry for the key.
     * @param key
     * @return
     */
    @Override public V get(Object key) { // return null if the value has been garbage collected.
        // A hard-cache hit returns without touching the soft map.
        if (null != hardCache) {
            V val = hardCache.get(key);
            if (null != val) return val; // check for strong reference first
        }

        //-- Not found in cache, continue: -------------------------------
        SoftWrapper<K> k = SoftWrapper.create((K)key);
        // Lookup works because SoftWrapper equality compares referents. A null key fails in
        // create: an AssertionError with -ea, otherwise a NullPointerException from hashCode().
        SoftReference<V> valRef = (SoftReference<V>) hash.get(k);
        if (null == valRef)
            return null;    // no such key
        V val = valRef.get();
        // A cleared value is treated as no mapping, and its stale entry is dropped eagerly.
        if (null == val)
            hash.remove(k); // value has been garbage collected
        else if (null != hardCache)
            hardCache.put((K)key,val);  // update hard cache
        return val;
    }
    /**
     * Return the value associated with the specified key, where
     * the value can be strongly or softly referenced.
     * If the value is not found, the value supplied by the provider
     * is added to the map for the specified key and returned.
     * Hard cache is updated if it is configured.
     *
     * @param key
     * @param val supplies the value to store if none is found.
     * @return the value for the key, if found, or the value supplied by val.
     */
    public V get(K key, Provider<V> val) { // get or set default value
        if (null != hardCache) {
            V v = hardCache.get(key);
            if (null != v)
                return v; // hard reference
        }

        SoftWrapper<K> k = SoftWrapper.create(key);
        SoftReference<V> valRef = (SoftReference<V>) hash.get(k);
        // The supplier is called only on a miss. Its result goes through put, so it also enters
        // the hard cache.
        if (null == valRef) { // no such key
            V value =  val.get(); // may be null
            put(key,value);
            return value;
        }
        V v = valRef.get();
        // A collected value counts as a miss, and put replaces the stale entry.
        if (null == v) { // previously ref'ed and recovered from GC
            V value =  val.get(); // may be null
            put(key,value);
            return value;
        }
        // old value, update cache:
        if (null != hardCache)
            hardCache.put(key,v);  // update hard cache
        return v;
    }
    /**
     * Put a key-value pair into this SoftHashMap.
     * Hard cache updated if configured.  An old value can be replaced.
     *
     * NOTE: The value is put into a SoftWrapper for non-destructive GC.
     *
     * @param key - of a key-value pair.
     * @param value - possibly non-null associated value
     * @return the old value associated with key if it has not been GC'ed, or null.
     * @throws NullPointerException if the key is null.
     */
    @Override public V put(Object key, Object value) {
        // Purges collected entries first so they do not linger alongside the new one.
        processQueue();
        // the value wrapper shares the key's hash code
        SoftWrapper<K> k = SoftWrapper.create((K)key,queue); // registered with the queue so cleared entries get purged
        SoftWrapper<V> v = SoftWrapper.create((V)value,k.hashCode(),queue); // registered with the queue so cleared entries get purged
        // put is the only method that writes to hash, so every stored value is a SoftWrapper and
        // the cast holds.
        SoftWrapper<V> oldV = (SoftWrapper<V>) hash.put(k,v);
        if (null != hardCache) {
            hardCache.put((K)key,(V)value); // 'value' may be null: we use our own map so this okay
        }
        // An old value that was already collected yields null, the same as no previous mapping.
        return (null != oldV) ? oldV.get() : null;
    }
    /**
     * Put a key-value pair if there is not already an old value
     *
     * NOTE: The value is put into a SoftWrapper for non-destructive GC.
     *
     * @param key - of a key-value pair.
     * @param valRef - possibly non-null associated get() item.
     * @return the true if the put took place, or false if there is already an old value.
     * @throws NullPointerException if the key is null.
     */
    public boolean putIfAbsent(K key, Provider<V> valRef) {
        // Checks and puts in separate steps. A key whose value is null or collected is
        // overwritten.
        if (!containsKey(key)) {
            put(key,valRef.get());
            return true;
        }
        return false;
    }
    /**
     * Put a key-value pair if there is not already an old value
     *
     * NOTE: The value is put into a SoftWrapper for non-destructive GC.
     *
     * @param key - of a key-value pair.
     * @param defaultMap - a map providing a default value if necessary.
     * @return the true if the put took place, or false if there is already an old value.
     * @throws NullPointerException if the key is null.
     */
    public boolean putIfAbsent(K key, SimpleMap<K,V> defaultMap) {
        // These checks run only with assertions enabled. Otherwise a null defaultMap fails at
        // getTyped, and only when the key is absent.
        assert(null != defaultMap); // must not be null
        assert(this != defaultMap); // must not be this map
        if (!containsKey(key)) {
            put(key,defaultMap.getTyped(key));
            return true;
        }
        return false;
    }

    /**
     * Remove the key-value pair from the SoftHashMap.
     * @param key
     * @return
     */
    @Override public V remove(Object key) { processQueue(); // throws NullPointerException if the key is null
        // A fresh wrapper of the key finds the entry through referent equality. The returned value
        // may be null if it was already collected.
        SoftWrapper<V> oldV = (SoftWrapper<V>) hash.remove(SoftWrapper.create(key));
        if (null != hardCache)
            hardCache.remove(key);
        return (null != oldV) ? oldV.get() : null;
    }
    /**
     * Clear the SoftHashMap.
     */
    @Override public void clear() { processQueue();
        // Both maps are cleared, so no hard-cache entry outlives the soft one.
        hash.clear();
        if (null != hardCache)
            hardCache.clear(); }
    /**
     * Take a snapshot of the key-value set and return it in a HashMap,
     * then return a view of that set.  This is not live-reflective of the
     * underlying map, but it serves nicely as the contract for a Map implements.
     * @return
     */
    @Override public Set<Entry<K,V>> entrySet() { // used for Map interface
        // Returns a copy: later changes to this map are not reflected, and removing through the
        // returned set leaves the map unchanged.
        Map<K,V> snapshot = new HashMap<K,V>();
        if (null != hash) {
            // copy from soft cache:
            for (Map.Entry<SoftWrapper<K>,SoftReference<V>> e : hash.entrySet()) {
                K k = e.getKey().get();
                V v = e.getValue().get();
                // Skips entries whose key or value has been collected.
                if (null != k && null != v)
                    snapshot.put(k,v);
            }
        }
        // The hard cache is copied last, so its values win when both maps hold the same key.
        if (null != hardCache)
            snapshot.putAll(hardCache);
        return snapshot.entrySet();
    }

    /**
     * Our own subclass of SoftReference which keeps a fixed hash code, so that
     * the entry can still be found in the HashMap after its referent has been
     * garbage collected.
     */
    private static class SoftWrapper<T> extends SoftReference<T> { private final int hash; // allow efficiency in some internal use-cases
        /**
         * The hash is fixed at construction so the entry keeps its bucket after the referent is
         * cleared. A null referent throws here.
         */
        private SoftWrapper(T r) { super(r); hash = r.hashCode(); }
        private SoftWrapper(T r, ReferenceQueue<? super T> q) { super(r,q); hash = r.hashCode(); }
        /**
         * Takes a supplied hash instead of calling hashCode() on the referent.
         */
        private SoftWrapper(T r, int h, ReferenceQueue<? super T> q) { super(r,q); hash = h; }
        private static <T> SoftWrapper<T> create(T r) { assert (null != r);
            return new SoftWrapper<T>(r);
        }
        private static <T> SoftWrapper<T> create(T r, ReferenceQueue<? super T> q) { assert (null != r);
            return new SoftWrapper<T>(r,q);
        }
        private static <T> SoftWrapper<T> create(T r, int h, ReferenceQueue<? super T> q) { assert (null != r);
            return new SoftWrapper<T>(r,h,q);
        }
        @Override public boolean equals(Object o) { if (this == o) return true;
            if (!(o instanceof SoftWrapper)) return false;
            T t = get();
            @SuppressWarnings("unchecked") T u = ((SoftWrapper<T>)o).get();
            // A cleared wrapper equals only itself, so a fresh lookup wrapper never matches a
            // collected entry.
            if (null == t || null == u) return false;
            if (t == u) return true;
            return t.equals(u);
        }
		 	@Override public int hashCode() { return hash; }
        @Override public String toString() { return String.valueOf(get()); }
    }

  /**
   * Delegates to get(Object), so a soft hit is also promoted into the hard cache.
   */
  @Override
  public V getTyped(K key) {
    return get(key);
  }
}
