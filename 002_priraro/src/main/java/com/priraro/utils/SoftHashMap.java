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
 * A {@link Map} that stores {@link SoftReference}s in a {@link Map}.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> implements SimpleMap<K, V> {

  /**
   * Default number of entries that will be tracked as hard references for quick access.
   */
  public static final int HARD_SIZE = 32;

  // A SoftReference that keeps its referent's hash code so it can still be found after collection.
  private static class SoftWrapper<T> extends SoftReference<T> {
    private final int hash; // Always cache hashcode so we can remove keys when GC'ed.
    
    private SoftWrapper(final T t) {
      super(t);
      this.hash = t.hashCode();
    }
    
    private SoftWrapper(final T t, final ReferenceQueue<T> q) {
      super(t, q);
      this.hash = t.hashCode();
    }
    
    private SoftWrapper(final T t, final int hashCode, final ReferenceQueue<T> q) {
      super(t, q);
      this.hash = hashCode;
    }
    
    @SuppressWarnings("rawtypes")
    private static <T> SoftWrapper<T> create(final T t) {
      assert null != t;
      return new SoftWrapper<>(t);
    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> SoftWrapper<T> create(final T t, final ReferenceQueue<SoftWrapper<?>> q) {
      assert null != t;
      return new SoftWrapper(t, q);
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> SoftWrapper<T> create(final T t, final int hashCode, final ReferenceQueue<SoftWrapper<?>> q) {
      assert null != t;
      return new SoftWrapper(t, hashCode, q);
    }
    
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SoftWrapper)) return false;
      
      final T t = this.get();
      final T u = (T) ((SoftWrapper) o).get();
      // Once either referent is cleared, wrappers compare unequal. A collected entry can then be
      // matched only through the identity check above.
      if (t == null || u == null) {
        return false;
      } else if (t == u) {
        return true;
      } else {
        // Unfortunately there are scenarios where hash map searches are called with objects of a different type.
        // Leave the casting to the subclass.
        return t.equals(u);
      }
    }
    
    @Override
    public int hashCode() {
      return hash;
    }
    
    @Override
    public String toString() {
      return String.valueOf(get());
    }
  }

  // Soft map
  private Map<SoftWrapper<K>, SoftReference<V>> hash;
  // Hard map
  private Map<K, V> hardCache;
  
  // Queue that receives the key and value wrappers once they have been collected.
  private ReferenceQueue<SoftWrapper<?>> queue = new ReferenceQueue<SoftWrapper<?>>();

  /**
   * Constructor for SoftHashMap
   */
  public SoftHashMap() {
    this(HARD_SIZE);
  }

  /**
   * Constructor for SoftHashMap
   */
  public SoftHashMap(final Map<K, V> t) {
    // For example, a 100-entry source gives capacity 200, and anything under 6 entries gives 11.
    // The LRU layer gets the same size.
    this(Math.max(2 * t.size(), 11), 0.75f);
    putAll(t);
  }

  public SoftHashMap(final int initialCapacity) {
    hash = new ConcurrentHashMap<SoftWrapper<K>, SoftReference<V>>(initialCapacity);
    // A capacity of 0 leaves hardCache null, which disables the LRU layer; every hardCache use
    // checks for that. The default constructor keeps 32 entries.
    if (initialCapacity > 0) {
      this.hardCache = Collections.synchronizedMap(new LruMap<K, V>(initialCapacity));
    }
  }

  /**
   * Constructor for SoftHashMap
   * 
   * @param initialCapacity The initial capacity
   * @param loadFactor The load factor.
   */
  public SoftHashMap(final int initialCapacity, final float loadFactor) {
    hash = new ConcurrentHashMap<SoftWrapper<K>, SoftReference<V>>(initialCapacity, loadFactor);
    if (initialCapacity > 0) {
      this.hardCache = Collections.synchronizedMap(new LruMap<K, V>(initialCapacity));
    }
  }

  /**
   * We need to remove all references that have been GC'ed.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  protected void processQueue() {
    SoftWrapper<?> sk;
    // A cleared wrapper equals only itself, so hash.remove finds an entry only when sk is the
    // identical wrapper stored as its key.
    while ((sk = (SoftWrapper) queue.poll()) != null) {
      hash.remove(sk);
    }
  }

  /**
   * Returns the cache in String form.
   */
  @Override
  public String toString() {
    return hash.toString();
  }

  /**
   * Returns the # of cached elements in memory (or in soft-limbo).
   */
  @Override
  public int size() {
    processQueue();
    // Entries in hardCache normally also sit in hash, so the two counts are not added. The figure
    // can include entries that were collected but are not yet polled.
    return null == hardCache ? hash.size() : Math.max(hardCache.size(), hash.size());
  }

  /**
   * Checks if the cache is empty.
   */
  @Override
  public boolean isEmpty() {
    return size() <= 0;
  }

  /**
   * Returns whether the cache holds a non-null value for the given key.
   */
  @SuppressWarnings("unused")
  @Override
  public boolean containsKey(Object key) {
    // Because this goes through get, a key whose value was collected counts as absent, and a hit
    // is promoted into hardCache.
    final V v = get(key);
    return null != v;
  }

  /**
   * Returns the value (or null) for the given key.
   * 
   * @param key the full key.
   */
  @Override
  public V get(Object key) {
    if (null != hardCache ) {
      final V val = hardCache.get(key);
      // If we get a hardcached value, we don't need to mess around with SoftReferences, just return what we've got.
      if (null != val) {
        return val;
      }
    }
    
    // This is a throwaway lookup wrapper with no queue. It equals the stored key through the
    // referents' equals. A null key throws NullPointerException.
    SoftWrapper<K> k = SoftWrapper.create((K) key);
    SoftReference<V> valRef = hash.get(k);
    if (null == valRef) {
      return null;
    }
    V val = valRef.get();
    // Has this object been GC'ed?
    if (null == val) {
      // The stale entry is dropped on read, and null is returned as if absent.
      hash.remove(k);
    } else if (null != hardCache) {
      // A soft hit is put into the LRU cache, which keeps the value strongly reachable while it
      // stays recent.
      hardCache.put((K) key, val);
    }
    
    return val;
  }

  /**
   * Returns the value for the given key, obtaining and storing it from the provider if absent.
   * 
   * @param key the full key.
   */
  @SuppressWarnings("unused")
  public V get(K key, Provider<V> provider) {
    if (null != hardCache ) {
      final V val = hardCache.get(key);
      // If we get a hardcached value, we don't need to mess around with SoftReferences, just return what we've got.
      if (null != val) {
        return val;
      }
    }

    SoftWrapper<K> k = SoftWrapper.create(key);
    SoftReference<V> valRef = hash.get(k);
    // The lookup and the put are separate steps, so concurrent callers can each invoke the
    // provider, and the last put wins.
    if (null == valRef) {
      final V value = provider.get();
      put(key, value);
      return value;
    }
    final V val = valRef.get();
    // Has this object been GC'ed?
    if (null == val) {
      final V value = provider.get();
      put(key, value);
      return value;
    }
    if (null != hardCache) {
      hardCache.put(key, val);
    }
    return val;
  }

  /**
   * Adds a key-value mapping to the cache.
   */
  @SuppressWarnings("unused")
  @Override
  public V put(Object key, Object value) {
    processQueue(); // clean out soft refs

    final SoftWrapper<K> k = SoftWrapper.create((K) key, queue);
    // The value wrapper takes the key's hash code and is queued on the same queue as the key. A
    // null key or value throws NullPointerException while its wrapper is built.
    SoftWrapper<V> v = SoftWrapper.create((V) value, k.hashCode(), queue);
    SoftWrapper<V> oldV = (SoftWrapper<V>) hash.put(k, v);
    if (null != hardCache) {
      hardCache.put((K) key, (V) value);
    }
    // The previous value is returned only if its referent is still live, otherwise null.
    return null != oldV ? oldV.get() : null;
  }

  /**
   * If there is no existing mapping for the key, adds a key-value mapping to the cache and returns
   * <code>true</code>. Otherwise just returns <code>false</code>.
   * <p>
   * <b>WARNING:</b> The value provided by valRef can later be returned by this map. Make
   * certain the valRef will not make external changes, otherwise this might cause random
   * differences in application behaviour. The same value should be returned for a given key on
   * every access (until this cache is cleared).
   */

  public boolean putIfAbsent(final K key, final Provider<V> valRef) {
    // The check and the put are not atomic, so two callers can both see the key as absent.
    if (! containsKey(key)) {
      put(key, valRef.get());
      return true;
    } else {
      return false;
    }
  }

  /**
   * If there is no existing mapping for the key, adds a key-value mapping to the cache and returns
   * <code>true</code>. Otherwise just returns <code>false</code>.
   * <p>
   * <b>WARNING:</b> The value taken from defaultMap can later be returned by this map. Make
   * certain the defaultMap will not make external changes, otherwise this might cause random
   * differences in application behaviour. The same value should be returned for a given key on
   * every access (until this cache is cleared).
   */

  public boolean putIfAbsent(final K key, SimpleMap<K, V> defaultMap) {
    assert null != defaultMap;
    assert this != defaultMap;
    if (! containsKey(key)) {
      put(key, defaultMap.getTyped(key));
      return true;
    } else {
      return false;
    }
  }

  /**
   * Removes the mapping for the given key.
   */
  @SuppressWarnings("unused")
  @Override
  public V remove(Object key) {
    processQueue(); // clean out soft refs
    SoftWrapper<V> oldV = (SoftWrapper<V>) hash.remove(SoftWrapper.create((K) key));
    if (null != hardCache) {
      hardCache.remove(key);
    }
    
    return null != oldV ? oldV.get() : null;
  }

  /**
   * Removes all mappings from the cache.
   */
  @Override
  public void clear() {
    processQueue(); // clean out soft refs
    hash.clear();
    if (null != hardCache) {
      hardCache.clear();
    }
  }

  /**
   * Returns a snapshot set of the live entries in this SoftHashMap. The set is not backed by
   * this map, so changes to it are not written through.
   */
  @SuppressWarnings({"unused", "unchecked"})
  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // Immutable keys might be garbage collected before they are returned so we need to take a
    // snapshot and return the set of pairs that are still live.
    final Map<K, V> snapshot = new HashMap<K, V>();
    if (null != hash) {
      for (Map.Entry<SoftWrapper<K>, SoftReference<V>> e : hash.entrySet()) {
        final K k = e.getKey().get();
        final V v = e.getValue().get();
        if (null != k && null != v) {
          snapshot.put(k, v);
        }
      }
    }
    if (null != hardCache) {
      // Hard-cached entries overwrite soft ones for the same key in the snapshot.
      snapshot.putAll(hardCache);
    }
    
    return snapshot.entrySet();
  }

  @Override
  public V getTyped(K key) {
    return this.get(key);
  }
}
