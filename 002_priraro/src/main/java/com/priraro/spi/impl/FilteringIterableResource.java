package com.priraro.spi.impl;

import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;

import java.io.IOException;
import java.util.Iterator;

/**
 * A iterable resource that wraps another iterable resource to apply filtering in-memory.
 * Extend this class to override this filter(T) method.
 * @param <T> the type of object represented in the iterator.
 */
public abstract class FilteringIterableResource<T> implements IterableResource<T>
{
    private final IterableResource<T>  delegate;

    /**
     * Create a filtering iterable resource given a delegate.
     * @param delegate the iterator that wants to be filtered
     */
    public FilteringIterableResource(IterableResource<T> delegate) {
        this.delegate = delegate;
    }

    /** 
     * @param object the object to filter; can be null
     * @return the object or just null if the object is not applied.
     */
    abstract protected T filter(T object);

    /** {@inheritDoc} */
    @Override
    public Integer getSize()
    {
        // Size is unknown because filtering can drop elements, so callers must iterate.
        return null;
    }


    /**
     * @return the delegate's type
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public Class<T> getType()
    {
        return (Class<T>)delegate.getType();
    }


    @Override
    public T uniqueResult() throws PlatformException
    {
        // Uniqueness is checked on the unfiltered delegate; a result the filter rejects comes back
        // as null.
        T next2 = delegate.uniqueResult();
        return filter(next2);
    }

    @Override
    public T firstResult(boolean expected) throws PlatformRuntimeException
    {
        // Filtering runs after the expected check, so a rejected first result returns null without
        // throwing.
        return filter(delegate.firstResult(expected));
    }

    /** {@inheritDoc} */
    @Override
    public Integer pageSize()
    {
        return delegate.pageSize();
    }

    @Override
    public Iterator<T> getPage(int index)
    {
        Iterator<T> subDelegate = delegate.getPage(index);
        return filter(subDelegate);
    }

    @Override
    public void close() throws IOException
    {
        delegate.close();
    }

    @Override
    public Iterator<T> iterator()
    {
        Iterator<T> subDelegate = delegate.iterator();
        return filter(subDelegate);
    }

    /**
     * Null is the "no element" marker, so null delegate elements are skipped just like
     * filtered-out ones.
     */
    protected Iterator<T> filter(final Iterator<T> subDelegate)
    {
        return new Iterator<T>()
        {
            T next = null;
            // Starts true because the initializer below has already fetched the first match.
            boolean fetched = true;

            private void progress()
            {
                next = null;
                while(null == next && subDelegate.hasNext()) {
                    next = filter(subDelegate.next());
                }
            }
            {
                // Runs at construction, so the delegate is consumed up to the first match before
                // any hasNext call.
                progress();
            }

            @Override
            public boolean hasNext()
            {
                // The lookahead after next() is deferred to hasNext, so remove can still act on
                // the element just returned.
                if(!fetched) {
                    progress();
                    fetched = true;
                }
                return null != next;
            }

            @Override
            public T next()
            {
                if(!hasNext()) {
                    throw new IllegalStateException();
                }
                T prev = next;
                next = null;
                fetched = false;
                return prev;
            }

            @Override
            public void remove()
            {
                // Remove is only valid between next and the following hasNext; after that the
                // delegate has moved past the element.
                if(fetched) {
                    throw new IllegalStateException();
                }
                subDelegate.remove();
            }
        };
    }
}
