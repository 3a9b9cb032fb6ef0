package com.priraro.common;

import com.priraro.common.api.Modifiable;
import com.priraro.common.api.ReadOnlyTarget;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A multi-valued map.
 *
 * <p>{@link #entrySet()} returns a unmodifiable set. Use
 * {@link #putAll(Map)} to add complete collections.
 *
 * @param <V>   The values stored in each multivalued holder
 */
public class MVMap<K, V>
    implements Map<K, List<V>>, SimpleMap<K, List<V>>,
               Serializable, Cloneable, Modifiable, ReadOnlyTarget
{
    private static final long serialVersionUID = 1L;

    private static final boolean CACHE_VALUES = true;
    /**
     * Shared by every emptyMap() caller. Its backing map rejects put, so mutators fail with
     * UnsupportedOperationException, while get(k) swallows that and returns an unstored list.
     */
    private static final MVMap EMPTY_MAP = new MVMap(Collections.emptyMap(), null);

    /**
     * Passed to every GuardedList this map creates and to each mutation made on them.
     */
    private final transient Object guardKey = new Object();

    private final Map<K, GuardedList<V>> map;
    private boolean modified;
    private boolean readOnly;

    private boolean eager = true;
    private boolean isThreadSafe = true;
    private Comparator<V> listComparator;
    /**
     * Null means there is no cache. findValue builds it lazily, keyed by value hashCode. Additions
     * append to it, and replacing or removing values drops it so that it never lists values that
     * are gone.
     */
    private volatile Map<Integer,List<V>> cacheValues;

    /**
     * Construct a thread-safe scaling multi-value map.
     *
     * <p>By default, this eagerly creates lists for keys that are not in
     * the Map yet.
     */
    public MVMap()
    {
        // ConcurrentHashMap rejects null keys, so with this backing map a null key throws
        // NullPointerException.
        this(new ConcurrentHashMap<>(), null);
    }

    /**
     * Construct a scaling multi-value map.
     *
     * <p>By default, this eagerly creates lists for keys that are not in
     * the Map yet.
     *
     * @param isThreadSafe    True if this instance should use a thread-safe backing map
     */
    public MVMap(boolean isThreadSafe)
    {
        this(isThreadSafe ? new ConcurrentHashMap<>() : new HashMap<>(), null);
        // The delegated constructor leaves the flag true, so it must be set here for later newList
        // calls to match the backing map.
        this.isThreadSafe = isThreadSafe;
    }

    /**
     * Construct a copy of another multi-value map.
     *
     * @param base  The base instance which should be deep copied.
     */
    public MVMap(MVMap<K,V> base)
    {
        this(base.isThreadSafe);
        this.listComparator = base.listComparator;
        this.eager = base.eager;

        // Each key gets a new GuardedList owned by this map's guardKey; the values themselves are
        // shared. The readOnly and modified flags are not copied.
        for (Map.Entry<K, List<V>> e : base.entrySet())
        {
            List<V> vals = e.getValue();
            map.put(e.getKey(), newList(vals));
        }
    }

    /**
     * Construct a scaling multi-value map that uses a comparator to order the elements.
     *
     * <p>By default, this eagerly creates lists for keys that are not in
     * the Map yet.
     *
     * @param listComparator    The comparator (maybe null) for list items
     */
    public MVMap(Comparator<V> listComparator)
    {
        this();
        this.listComparator = listComparator;
    }

    /**
     * Construct a scaling multi-value map that uses a comparator to order the elements.
     *
     * @param listComparator    The comparator (maybe null) for list items
     * @param eager             Whether to eagerly create missing lists on get(K) invocations.
     */
    public MVMap(Comparator<V> listComparator,
                 boolean eager)
    {
        this(listComparator);
        this.eager = eager;
    }

    /**
     * Construct a scaling multi-value map that uses a comparator to order the elements.
     *
     * @param listComparator    The comparator (maybe null) for list items
     * @param eager             Whether to eagerly create missing lists on get(K) invocations.
     * @param isThreadSafe      Whether this instance should use a thread-safe backing map
     */
    public MVMap(Comparator<V> listComparator,
                 boolean eager,
                 boolean isThreadSafe)
    {
        this(isThreadSafe);
        this.listComparator = listComparator;
        this.eager = eager;
    }

    /**
     * isThreadSafe and eager keep their default of true on this path.
     */
    private MVMap(Map<K, GuardedList<V>> map,
                  Comparator<V> listComparator)
    {
        this.map = map;
        this.listComparator = listComparator;
    }

    @Override
    public MVMap<K,V> clone()
    {
        return new MVMap<>(this);
    }

    /**
     * Construct a {@link MVMap} that is read-only.
     *
     * @return A new {@link MVMap} that is read-only: it does not allow mutation.
     */
    public MVMap<K,V> readOnlyClone()
    {
        // Wraps the same GuardedList objects, so list changes made through this map show in the
        // clone. isReadOnly() recognises the wrapper.
        return new MVMap<>(Collections.unmodifiableMap(map), listComparator);
    }

    public static <K, V> MVMap<K,V> emptyMap()
    {
        return EMPTY_MAP;
    }

    @Override
    public String toString()
    {
        return map.toString();
    }

    @Override
    public int hashCode()
    {
        return map.hashCode();
    }

    @Override
    public boolean equals(Object another)
    {
        if (! MVMap.class.isInstance(another))
        {
            return false;
        }
        MVMap other = MVMap.class.cast(another);
        if (size() != other.size())
        {
            return false;
        }
        for(Entry<K, GuardedList<V>> entry : map.entrySet())
        {
            // internalGet rather than get, so the comparison never adds keys to the other map.
            List<V> vColl = other.internalGet(entry.getKey());
            if(!entry.getValue().equals(vColl)) return false;
        }
        return true;
    }

    /**
     * Construct a List instance which holds the values of one key.
     *
     * @param initialVals   The initial values. Maybe null.
     * @return  A new {@link List} instance.
     */
    protected GuardedList<V> newList(Collection<? extends V> initialVals)
    {
        if (null == initialVals)
        {
            return new GuardedList<>(guardKey, isThreadSafe);
        }
        return new GuardedList<>(guardKey, initialVals, isThreadSafe);
    }

    /**
     * Get the set of keys held in this multimap
     *
     * @return  The {@link Set} instance.
     */
    public Set<K> keySet()
    {
        return map.keySet();
    }

    /**
     * Add a value to a list.
     *
     * @param k The managed key
     * @param v The value to add: if it's already present in the list, it'll be added a second time.
     * @see #addIfAbsent(Object, Object)
     */
    public void add(K k, V v)
    {
        assertNotReadOnly();

        GuardedList<V> l = map.get(k);
        if (l == null)
        {
            l = newList(null);
            // Another thread may have stored a list since the get; using its list keeps both
            // threads' values.
            GuardedList<V> prev = map.putIfAbsent(k, l);
            if (null != prev) l = prev;
        }
        if (null != listComparator)
        {
            synchronized(l)
            {
                // Inserts before the first element that compares greater, so equal elements keep
                // insertion order; e.g. adding 3 to [1,3,3,5] lands at index 3.
                int pos = 0;
                for(; pos < l.size(); ++pos)
                {
                    int comp = listComparator.compare(l.get(pos), v);
                    if (comp > 0)
                    {
                        break;
                    }
                }
                l.add(guardKey, pos, v);
            }
        }
        else
        {
            l.add(guardKey, v);
        }
        // An existing cache is extended rather than dropped, because adding a value leaves every
        // cached entry valid.
        maybeUpdateCache(k, v);
        modified = true;
    }

    private void maybeUpdateCache(K k, V v)
    {
        if (null != cacheValues && null != v)
        {
            // The volatile field is checked again under the lock, because nullifyCache may clear
            // it between the first test and the lock.
            synchronized(this)
            {
                if (null != cacheValues)
                {
                    int hashCode = v.hashCode();
                    updateCache(hashCode, v);

                    // Such values are also filed under bucket 0, so findValue still finds them
                    // once their current hashCode no longer matches the bucket they were filed
                    // under.
                    if (DynamicIdentity.class.isInstance(v))
                    {
                        updateCache(0, v);
                    }
                }
            }
        }
    }

    private void maybeUpdateCache(K k, Collection<? extends V> vList)
    {
        if (null != cacheValues && null != vList)
        {
            synchronized(this)
            {
                if (null != cacheValues)
                {
                    for (V v : vList)
                    {
                        maybeUpdateCache(k, v);
                    }
                }
            }
        }
    }

    private synchronized void nullifyCache()
    {
        cacheValues = null;
    }

    private synchronized void updateCache(int hashCode, V v)
    {
        GuardedList<V> list = (GuardedList<V>)cacheValues.get(hashCode);
        if (null == list)
        {
            list = newList(null);
            cacheValues.put(hashCode, list);
        }
        list.add(guardKey, v);
    }

    /**
     * Add many values to the map.
     *
     * @param k         The managed key
     * @param vColl     The values to add to the map, each one appended via {@link #add(Object, Object)}.
     */
    public void addAll(K k, Collection<V> vColl)
    {
        for (V v : vColl)
        {
            add(k, v);
        }
    }

    @Override
    public List<V> put(K k, List<V> v)
    {
        return putCollection(k, v);
    }

    /**
     * Put a collection into this multi-value map, replacing the values of the key.
     *
     * @param k         The key
     * @param v         The values to place in the key
     * @return  Possibly, the old value
     */
    public List<V> putCollection(K k, Collection<? extends V> v)
    {
        assertNotReadOnly();

        GuardedList<V> ourlist = newList(v);

        List<V> result = map.put(k, ourlist);
        // The replaced list's values may still sit in the cache, so it is dropped and the next
        // findValue rebuilds it.
        nullifyCache();

        modified = true;
        return result;
    }

    /**
     * Place a single object into the map, replacing the values of the key.
     *
     * @param k         The key
     * @param v         The value to place in the key
     */
    public void putOne(K k, V v)
    {
        assertNotReadOnly();

        GuardedList<V> vlist = newList(null);
        vlist.add(guardKey, v);

        map.put(k, vlist);
        nullifyCache();

        modified = true;
    }

    /**
     * Put the object if the key is previously absent.
     *
     * @param k         The key
     * @param vRef      The value to put if the key is absent
     * @return  True if it was added
     */
    public boolean putIfAbsent(K k, SimpleReference<V> vRef)
    {
        assert null != vRef;
        // containsKey treats a key holding an empty list as absent, so such a key is replaced. The
        // check and the put are not one atomic step.
        if (! containsKey(k))
        {
            putOne(k, vRef.get());
            return true;
        }
        return false;
    }

    /**
     * Put the object if the key is previously absent.
     *
     * @param k             The key
     * @param defaultMap    The other map to serve the default value, if the key is absent
     * @return  True if it was added
     */
    public boolean putIfAbsent(K k, SimpleMap<K,V> defaultMap)
    {
        assert null != defaultMap;
        assert this != defaultMap;

        if (! containsKey(k))
        {
            putOne(k, defaultMap.getTyped(k));
            return true;
        }
        return false;
    }

    /**
     * Conditionally add to the map if the object / value differs in an <i>equals(..)</i>
     * test.
     *
     * @param k The managed key
     * @param v The value to add
     * @return  True if the value was added
     */
    public boolean addIfAbsent(K k, V v)
    {
        // Check and add are separate steps, so concurrent callers can both add an equal value.
        if (! contains(k, v))
        {
            add(k, v);
            return true;
        }
        return false;
    }

    /**
     * Add all values (as if a set) to the managed key
     *
     * <p>New values from the collection that are not already in the
     * values associated with the managed key will be appended. If the key has
     * no values yet, the collection is copied in.
     *
     * @param k         The managed key
     * @param values    The values to add, if absent
     * @return The resulting list, for ease-of-use
     */
    public List<V> addOrReplace(K k, List<V> values)
    {
        assertNotReadOnly();

        GuardedList<V> ourList = map.get(k);
        if (null == ourList)
        {
            ourList = newList(values);
            map.put(k, ourList);
        }
        else
        {
            // Appends at the end without applying listComparator. Duplicates inside values are
            // skipped once the first copy is added; e.g. existing [a] with values [b, b, a] gives
            // [a, b], but an absent key takes [b, b, a] as given.
            for (V v : values)
            {
                if (! ourList.contains(v))
                {
                    ourList.add(guardKey, v);
                }
            }
        }
        maybeUpdateCache(k, values);

        modified = true;
        return ourList;
    }

    /**
     * Add a value (as if a set) to the managed key.
     *
     * <p>A value that is not already in the values associated with the managed key
     * will be appended. Otherwise, if the object is already in this list (as determined
     * with {@link Object#equals(Object)}), it'll be replaced at the same position.
     *
     * @param k         The managed key
     * @param v         The value to add or replace
     */
    public void addOrReplace(K k, V v)
    {
        assertNotReadOnly();

        GuardedList<V> ourList = map.get(k);
        if (null == ourList)
        {
            ourList = newList(null);
            ourList.add(guardKey, v);
            map.put(k, ourList);
            maybeUpdateCache(k, v);
        }
        else
        {
            synchronized(ourList)
            {
                // Replacing at the same index keeps the position but stores the new instance,
                // which matters when equal objects differ in other fields.
                int pos = ourList.indexOf(v);
                if (pos < 0)
                {
                    ourList.add(guardKey, v);
                }
                else
                {
                    ourList.remove(guardKey, pos);
                    ourList.add(guardKey, pos, v);
                }
                maybeUpdateCache(k, v);
            }
        }

        modified = true;
    }

    /**
     * Place the object in the map, replacing the values of the key.
     *
     * @param k         The key
     * @param v         The value to place in the key
     * @return  The old list, if it was there
     */
    public synchronized Object putOrReplace(K k, V v)
    {
        assertNotReadOnly();

        // Returns the previous list, or null when the key was absent.
        List<V> prev = map.remove(k);
        GuardedList<V> ourList = newList(null);
        ourList.add(guardKey, v);
        map.put(k, ourList);

        nullifyCache();

        modified = true;

        return prev;
    }

    /**
     * Add all values (as if a set) to the managed keys.
     *
     * <p>For each key of the source map, {@link #addOrReplace(Object, List)} is invoked.
     *
     * @param another   The another {@link Map} whose values are to be added
     */
    public void addOrReplace(Map<? extends K, ? extends List<V>> another)
    {
        for (Entry<? extends K, ? extends List<V>> entry : another.entrySet())
        {
            addOrReplace(entry.getKey(), entry.getValue());
        }
    }

    public void putAll(MVMap<K,V> another)
    {
        // Each list goes through putCollection, which builds a new GuardedList for this map's
        // guardKey instead of sharing the other map's lists.
        putAll(another.map);
    }

    @Override
    public void putAll(Map<? extends K, ? extends List<V>> another)
    {
        for (Entry<? extends K, ? extends List<V>> entry : another.entrySet())
        {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public List<V> getTyped(K key)
    {
        return get(key);
    }

    @Override
    public List<V> get(Object k)
    {
        // With eager on, a missing key gets an empty list stored under it. size() and keySet()
        // then count that key, while containsKey stays false.
        GuardedList<V> l = map.get(k);
        if (null == l)
        {
            if (! eager)
            {
                return Collections.emptyList();
            }

            l = newList(null);
            try
            {
                // A read-only backing map throws here. The caller still receives the new list, but
                // it is not stored.
                map.put((K)k, l);
            }
            catch (UnsupportedOperationException noMutate)
            {
                /* only mutable maps can materialize objects on 'get's */
            }
        }
        return (List<V>)l;
    }


    /**
     * Get the first value matching some equality.
     *
     * <p>This search isn't particularly fast. It doesn't have the same caveats as
     * {@link #findValue(Object)}: instead, in the worst-case O(n) transformation of Object.equals
     * is performed.
     *
     * @param k To find the key in the Map
     * @return The value matching an equals()
     */
    public V get(Object k, Object val)
    {
        // This goes through get, so with eager on, a missing key is stored with an empty list. val
        // must not be null.
        List<V> l = get(k);
        if (null != l)
        {
            for (Object o : l)
            {
                if (val.equals(o))
                {
                    return (V)o;
                }
            }
        }
        return null;
    }

    /**
     * Never stores anything; a missing key yields an immutable empty list.
     */
    protected List<V> internalGet(K k)
    {
        List<V> l = map.get(k);
        if (l == null)
        {
            return Collections.emptyList();
        }
        return l;
    }

    /**
     * Get the value associated with the key in a {@link Set}.
     *
     * @param k The key for which values are looked up.
     * @return  The values or an empty set if it doesnt exist.
     */
    public Set<V> getAsSet(Object k)
    {
        // Looks up the backing map first so a missing key is not materialised. The set removes
        // duplicates in first-seen order; e.g. [a, b, a] gives {a, b}.
        List<V> l = map.get(k);
        if (l == null)
        {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(get(k));
    }

    /**
     * Get the first value for a given key
     *
     * @param k The managed key
     * @return The first value
     */
    public V getFirstValue(K k)
    {
        List<V> lst = map.get(k);
        if (null == lst)
        {
            return null;
        }
        if (lst.isEmpty())
        {
            return null;
        }
        return lst.get(0);
    }

    /**
     * Get the first value for a given key cast to the expected value
     *
     * @param k     The managed key
     * @param type  The type to cast the value to.
     * @return The first value
     */
    public <X> X getFirstValueAs(K k, Class<X> type)
    {
        // Unchecked cast: type is not used at runtime, so a mismatch surfaces as a
        // ClassCastException where the caller uses the result.
        return (X)getFirstValue(k);
    }

    @Override
    public Collection<List<V>> values()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsKey(Object k)
    {
        // A key whose list is empty counts as absent.
        return ! internalGet((K)k).isEmpty();
    }

    /**
     * Shallow search for the value in a list matching the k2
     *
     * @param k1     The key
     * @param k2     The object to find
     * @return True if it can be found.
     */
    public boolean contains(K k1, V k2)
    {
        List<V> list = internalGet(k1);
        return list.contains(k2);
    }

    @Override
    public boolean containsValue(Object find)
    {
        // The first call builds the value cache by walking every list.
        return null != findValue((V)find);
    }

    /**
     * Search-out the map for an element matching an object.
     *
     * @param find      The object which to look for.
     * @return  The original object, if it could be found.
     */
    public synchronized V findValue(V find)
    {
        // Returns the stored instance equal to find, not find itself. The lock is reentrant, so
        // the nested maybeUpdateCache calls do not block.
        if (null == find)
        {
            return null;
        }
        V result = null;
        if (null == cacheValues)
        {
            cacheValues = new ConcurrentHashMap<>();
            for (Entry<K, GuardedList<V>> entryValues : map.entrySet())
            {
                for (V v : entryValues.getValue())
                {
                    maybeUpdateCache(entryValues.getKey(), v);
                    if (null == result && v.equals(find))
                    {
                        result = v;
                    }
                }
            }
        }
        else
        {
            // Tries the hashCode bucket first, then bucket 0, which holds DynamicIdentity values.
            int hashCode = find.hashCode();
            result = tryCache(hashCode, find);
            if (null == result)
            {
                result = tryCache(0, find);
            }
        }
        return result;
    }

    private V tryCache(int hashCode, V find)
    {
        List<V> list = cacheValues.get(hashCode);
        if (null != list)
        {
            for (V v : list)
            {
                if (v == find || v.equals(find))
                {
                    return v;
                }
            }
        }
        return null;
    }

    @Override
    public List<V> remove(Object key)
    {
        assertNotReadOnly();
        List<V> result = map.remove(key);
        if (null != result)
        {
            // The cache is dropped only when a list was actually removed.
            nullifyCache();
            modified = true;
        }
        return result;
    }

    public boolean removeEntry(K key, V entry)
    {
        if (readOnly)
        {
            throw new IllegalStateException("unmodifiable collection");
        }
        GuardedList<V> result = map.get(key);

        boolean didIt = null == result ? false : result.remove(guardKey, entry);
        if (didIt)
        {
            nullifyCache();
            modified = true;
        }
        return didIt;
    }

    @Override
    public void clear()
    {
        assertNotReadOnly();
        map.clear();

        nullifyCache();
    }

    @Override
    public Set<Entry<K, List<V>>> entrySet()
    {
        // Cast through Set<?> because Entry<K, GuardedList<V>> is not an Entry<K, List<V>>;
        // reading works since every value is a GuardedList, which is a List.
        return Collections.unmodifiableSet((Set<Entry<K, List<V>>>) (Set<?>) map.entrySet());
    }

    @Override
    public int size()
    {
        // Counts keys, including keys holding an empty list, not the number of values.
        int size = map.size();
        return size;
    }

    @Override
    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    @Override
    public boolean isReadOnly()
    {
        // True after setReadOnly(), or when the backing map is a Collections.unmodifiableMap
        // wrapper such as readOnlyClone creates. The wrapper is detected by its JDK class name.
        return readOnly || map.getClass().getName().contains("Collections$UnmodifiableMap");
    }

    @Override
    public void setReadOnly()
    {
        // One-way: no method clears the flag.
        readOnly = true;
    }

    protected void assertNotReadOnly()
    {
        if (isReadOnly())
        {
            throw new IllegalStateException("unmodifiable collection");
        }
    }

    @Override
    public boolean isModified()
    {
        return modified;
    }

    @Override
    public void setModified()
    {
        setModified(true);
    }

    @Override
    public void setModified(boolean modified)
    {
        // Throws on a read-only map, so the modified flag cannot change there.
        assertNotReadOnly();
        this.modified = modified;
    }
}
