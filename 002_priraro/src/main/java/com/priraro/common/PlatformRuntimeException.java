/*
 * Offers the four usual constructor forms, each passing message and cause straight to
 * RuntimeException, so a checked failure can be rethrown unchecked.
 */
package com.priraro.common;

/**
 * The base runtime exception of the platform.
 */
public class PlatformRuntimeException
    extends RuntimeException
{
    static final long serialVersionUID = 1L;

    public PlatformRuntimeException()
    {
    }

    public PlatformRuntimeException(String message)
    {
        super(message);
    }

    public PlatformRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public PlatformRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
