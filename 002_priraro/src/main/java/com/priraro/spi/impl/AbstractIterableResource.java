/*
 * Provides a base for small IterableResource implementations: subclasses supply iterator(), while
 * this class stores an optional size, closeable and element type and builds uniqueResult and
 * firstResult on top of them. Both result methods close the resource in a finally block, so each
 * consumes the resource in one call.
 */
package com.priraro.spi.impl;

import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * An abstract base class for {@link IterableResource} for small implementations.
 */
public abstract class AbstractIterableResource<T> implements IterableResource<T>
{
    /**
     * The magnet base class implementers iterator class.
     * @param <T> the type
     */
    public static abstract class AbstractIterator<T> implements Iterator<T>
    {
        /**
         * Every iterator built on this base rejects removal, so callers cannot change the backing
         * data through it.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A null size means the count is unknown, and uniqueResult then checks by iterating instead.
     */
    private final Integer size;
    private final Closeable closeable;
    private final Class<T> type;

    /**
     * With no closeable, close does nothing.
     */
    protected AbstractIterableResource() {
        size = null;
        closeable = null;
        type = null;
    }

    protected AbstractIterableResource(Class<T> type) {
        size = null;
        closeable = null;
        this.type = type;
    }

    protected AbstractIterableResource(Integer size, Closeable closeable, Class<T> type) {
        super();
        this.size = size;
        this.closeable = closeable;
        this.type = type;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException
    {
        if(null != closeable) closeable.close();
    }

    /** {@inheritDoc} */
    @Override
    public Integer getSize()
    {
        return size;
    }


    /** {@inheritDoc} */
    @Override
    public Class<T> getType()
    {
        return type;
    }

    /** {@inheritDoc} */
    @Override
    public T uniqueResult() throws PlatformException
    {
        try {
            Integer size = getSize();
            // Unknown size: at most two elements are read, e.g. [a] returns a, [a,b] throws, and
            // an empty iterator returns null.
            if(null == size) {
                Iterator<T> iter = iterator();
                if(iter.hasNext()) {
                    T rval = iter.next();
                    if(iter.hasNext()) {
                        throw new PlatformException("more than one result");
                    }
                    return rval;
                }
                return null;
            }
            else if(size > 1) {
                // A known size above 1 fails without iterating; size 0 or 1 falls through to
                // return the first element or null.
                throw new PlatformException("more than one result");
            }
            else {
                Iterator<T> iter = iterator();
                T rval = null;
                if(iter.hasNext()) {
                    rval = iter.next();
                }
                return rval;
            }
        }
        finally{
            try {
                // Close runs even when the try block throws; an IOException here is rethrown
                // unchecked and replaces any exception already in flight.
                this.close();
            }
            catch (IOException e) {
                throw new PlatformRuntimeException(e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public T firstResult(boolean expected) {
        try {
            Iterator<T> iter = iterator();
            T rval = null;
            if(iter.hasNext()) {
                rval = iter.next();
            }
            // When expected is true, an empty iterator or a null first element both raise this
            // error.
            if(null == rval && expected){
                throw new PlatformRuntimeException("expected result");
            }
            return rval;
        }
        finally{
            try {
                this.close();
            }
            catch (IOException e) {
                throw new PlatformRuntimeException(e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Integer pageSize() {
        // A null page size means paging is unavailable, matching getPage, which always throws.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<T> getPage(int index) {
        throw new IllegalArgumentException("Paging is not supported");
    }
}
