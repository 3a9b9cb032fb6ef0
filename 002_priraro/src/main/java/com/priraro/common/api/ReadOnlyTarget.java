package com.priraro.common.api;

/**
 * Contract for an object whose read-only flag can be queried and set through a no-argument setter.
 */
public interface ReadOnlyTarget
{
    boolean isReadOnly();
    void setReadOnly();
}
