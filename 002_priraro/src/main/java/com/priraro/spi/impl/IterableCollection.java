package com.priraro.spi.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Constructs a resource from a collection. The collection could be lazily constructed. Although
 * a collection implements iterator, the contract of magnet is that hasNext will only return true if the
 * iterator was obtained from the iterator() method.
 *
 * @param <T> the type in the collection
 */
public class IterableCollection<T> extends AbstractIterableResource<T>
{
	final private Collection<T> collection;

    /**
     * Wrap a collection into a iterable resource
     * @param collection the collection
     * @param clazz the class object of the type in the collection
     */
    @SuppressWarnings({"unchecked"})
    public IterableCollection(Collection<T> collection, Class<? extends T> clazz)
	{
        // The size is captured once here; later changes to the collection are not seen by getSize
        // or uniqueResult. No closeable is given, so close does nothing.
        super((Integer)collection.size(),null, (Class<T>)clazz);
        this.collection = collection;
	}

    /**
     * @return an unmodifiable iterator. Note that the contract of the Magnet iterator allows for returning
     * a wrapper around a collection's iterator which only returns true if the iterator was obtained by the call
     * to iterator.
     */
    @Override
    public Iterator<T> iterator()
    {
        // Each call returns a fresh iterator, and its remove throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(collection).iterator();
    }

    @Override
    public String toString()
    {
        return collection.toString();
    }
}
