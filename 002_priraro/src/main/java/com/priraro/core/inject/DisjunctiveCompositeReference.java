/*
 * Combines several References and behaves as the first one that currently reports a non-null type.
 * When none does, both type and value are null.
 */
package com.priraro.core.inject;

import com.priraro.common.api.Reference;

import java.util.Collections;
import java.util.List;

public class DisjunctiveCompositeReference<T>
    implements Reference<T>
{
    private final List<Reference> delegates;

    /**
     * At least two references are expected, checked only by assert. The list is wrapped as a
     * read-only view, not copied, so later changes by the caller show through.
     */
    public DisjunctiveCompositeReference( List<Reference> refs )
    {
        assert null != refs && refs.size() > 1;
        delegates = Collections.unmodifiableList( refs );
    }

    @Override
    public String toString()
    {
        return delegates.toString();
    }

    @Override
    public Class<?> getType()
    {
        Reference<T> ref = getDelegate();
        return null == ref ? null : ref.getType();
    }

    @Override
    public T get()
    {
        Reference<T> ref = getDelegate();
        return null == ref ? null : ref.get();
    }

    /**
     * The list is scanned again on each call, so get and getType may pick different delegates if a
     * type appears between the calls.
     */
    protected Reference<T> getDelegate()
    {
        for ( Reference ref : delegates )
        {
            if ( null != ref.getType() )
            {
                return ref;
            }
        }
        return null;
    }
}
