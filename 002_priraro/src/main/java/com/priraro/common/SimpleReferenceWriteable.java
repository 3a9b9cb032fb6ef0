package com.priraro.common;

/**
 * A {@link SimpleReference} whose value can be set.
 *
 * @param <T>   The generic type
 */
public class SimpleReferenceWriteable<T>
    extends SimpleReference<T>
{
    public SimpleReferenceWriteable()
    {
    }

    public SimpleReferenceWriteable(T t)
    {
        super(t);
    }

    /**
     * t is volatile, so a value set here is seen by get() on other threads.
     */
    public void set(T t)
    {
        this.t = t;
    }
}
