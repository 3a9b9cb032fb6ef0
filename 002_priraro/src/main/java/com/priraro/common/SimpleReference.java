/*
 * Holds one value in a volatile field; equality and hashing follow the runtime class of the value,
 * not the value itself.
 */
package com.priraro.common;

import com.priraro.common.api.Reference;

/**
 * Simple utility class that refers to another object.
 *
 * @param <T>   The type that this {@link Reference} points to.
 */
public class SimpleReference<T>
    implements Reference<T>
{
    /**
     * One shared instance holding null, handed out by nullRef() through an unchecked cast for any
     * type.
     */
    private static final SimpleReference<?> NullRef = SimpleReference.create((Object)null);

    public static <T> SimpleReference<T> create(T t)
    {
        return new SimpleReference<>(t);
    }

    public static <T> SimpleReference<T> create(SimpleReference<T> t)
    {
        return new SimpleReference<>(t);
    }

    public static <T> SimpleReference<T> nullRef()
    {
        return (SimpleReference<T>)NullRef;
    }

    /**
     * Volatile so a value set by one thread, such as through SimpleReferenceWriteable.set, is seen
     * by other threads' get().
     */
    protected volatile T t;

    public SimpleReference()
    {
    }

    public SimpleReference(T t)
    {
        this.t = t;
    }

    public SimpleReference(SimpleReference<T> t)
    {
        this.t = t.t;
    }

    @Override
    public T get()
    {
        return t;
    }

    @Override
    public Class<?> getType()
    {
        T t = get();
        if (null != t)
        {
            Class<?> c = t.getClass();
            return c;
        }
        return null;
    }

    @Override
    public String toString()
    {
        return null == t ? "null" : t.toString();
    }

    /**
     * Hashes the value's class, so create("a") and create("b") share a hash code; an empty
     * reference hashes to 0.
     */
    @Override
    public int hashCode()
    {
        Class<?> type = getType();
        return null == type ? 0 : type.hashCode();
    }

    @Override
    public boolean equals(Object another)
    {
        if (this == another)
        {
            return true;
        }

        if (null == another || hashCode() != another.hashCode())
        {
            return false;
        }

        if (another instanceof SimpleReference)
        {
            SimpleReference<?> other = (SimpleReference<?>)another;
            Class<?> type1 = getType();
            Class<?> type2 = other.getType();
            // When either side holds a value, only the classes are compared, so
            // create("a").equals(create("b")) is true; when both are empty, eq(null, null) returns
            // true.
            if (null != type1 || null != type2)
            {
                return PicoUtils.eq(type1, type2);
            }
            if (PicoUtils.eq(t, other.t))
            {
                return true;
            }
        }
        return false;
    }
}
