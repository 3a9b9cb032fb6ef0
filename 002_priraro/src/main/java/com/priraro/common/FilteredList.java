package com.priraro.common;

import java.util.AbstractList;
import java.util.List;

/**
 * A view list that filters-out elements that don't match some criteria.
 */
public class FilteredList<V>
    extends AbstractList<V>
{
    /**
     * Interface to indicate an element passes the filter.
     *
     * @param <V>   The element type
     */
    public static interface Filter<V>
    {
        /**
         * Filter interface
         *
         * @param e   The element.
         * @return  True if the element should be included.
         */
        boolean accept(V e);
    }

    private final List<V> delegate;
    private final Filter<V> filter;

    /**
     * The view holds no copy, so changes to delegate show through at once. size() and get() rescan
     * it on every call, which makes both O(n).
     */
    public FilteredList(List<V> delegate, Filter<V> filter)
    {
        assert null != delegate;
        assert null != filter;

        this.delegate = delegate;
        this.filter = filter;
    }

    /**
     * Adds go straight to the delegate. An element the filter rejects is stored but never appears
     * in this view.
     */
    @Override
    public boolean add(V node)
    {
        return delegate.add(node);
    }

    /**
     * Here index is a position in the delegate list, not in the filtered view.
     */
    @Override
    public void add(int index, V element)
    {
        delegate.add(index, element);
    }

    @Override
    public V remove(int index)
    {
        for (int i = 0; i < delegate.size(); ++i)
        {
            // The && short-circuits, so index counts down only on accepted elements; e.g. index 1
            // removes the second accepted element.
            if (filter.accept(delegate.get(i)) && 0 == index--)
            {
                return delegate.remove(i);
            }
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    @Override
    public boolean remove(Object o)
    {
        return delegate.remove(o);
    }

    @Override
    public V get(int index)
    {
        for (V node : delegate)
        {
            if (filter.accept(node))
            {
                if (0 == index--)
                {
                    return node;
                }
            }
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    @Override
    public int size()
    {
        int count = 0;
        for (V node : delegate)
        {
            if (filter.accept(node))
            {
                ++count;
            }
        }
        return count;
    }
}
