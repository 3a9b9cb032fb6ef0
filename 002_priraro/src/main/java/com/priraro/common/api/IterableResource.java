/*
 * Closeable, iterable result of T elements that also reports its size and element type. It yields
 * a unique or first result and supports page-by-page iteration by page index.
 */
package com.priraro.common.api;

import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;

import java.io.Closeable;
import java.util.Iterator;

@SuppressWarnings( "ClassReferencesSubclass" )
public interface IterableResource<T> extends Closeable, Iterable<T>
{
    public Integer getSize();

    public Class<? super T> getType();

    public T uniqueResult() throws PlatformException;

    public T firstResult( boolean expected ) throws PlatformRuntimeException;

    public Integer pageSize();

    public Iterator<T> getPage( int index );
}
