package com.priraro.common;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that anyone may read, but that only its owner, the holder of the guard key
 * given at construction, may change. The plain {@link List} mutators refuse.
 *
 * <p>The guard key is not serialized: a restored list answers to the (null) key
 * of its restored owner.
 *
 * @param <V>   The values of the list
 */
public class GuardedList<V>
    extends AbstractList<V>
    implements RandomAccess, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Compared by identity, not equals; being transient, it is null after deserialization.
     */
    private final transient Object guardKey;
    private final List<V> list;

    public GuardedList(Object guardKey, boolean threadSafe)
    {
        this(guardKey, null, threadSafe);
    }

    public GuardedList(Object guardKey, Collection<? extends V> initial, boolean threadSafe)
    {
        this.guardKey = guardKey;
        // threadSafe picks a copy-on-write list, so readers can iterate while the owner changes
        // it.
        this.list = threadSafe ? new CopyOnWriteArrayList<V>() : new ArrayList<V>();
        if (null != initial)
        {
            list.addAll(initial);
        }
    }

    @Override
    public V get(int index)
    {
        return list.get(index);
    }

    @Override
    public int size()
    {
        return list.size();
    }

    /**
     * Each keyed mutator throws UnsupportedOperationException unless key is the very guard object;
     * a null key passes only for a null guard.
     */
    public void add(Object key, V v)
    {
        assertOwner(key);
        list.add(v);
    }

    public void add(Object key, int pos, V v)
    {
        assertOwner(key);
        list.add(pos, v);
    }

    public V remove(Object key, int pos)
    {
        assertOwner(key);
        return list.remove(pos);
    }

    public boolean remove(Object key, V v)
    {
        assertOwner(key);
        return list.remove(v);
    }

    private void assertOwner(Object key)
    {
        if (key != guardKey)
        {
            throw new UnsupportedOperationException("unmodifiable list");
        }
    }
}
