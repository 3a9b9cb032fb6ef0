/*
 * Runtime exception carrying an I/O failure, with a flag saying whether the failure was local.
 */
package com.priraro.common;

/**
 * An exception class wrapping an {@link java.io.IOException} to a runtime exception.
 *
 */
public class PlatformRuntimeIOException
    extends PlatformRuntimeException
{
    static final long serialVersionUID = 1L;
    /**
     * False unless set through one of the two constructors that take it; the other constructors
     * leave the default.
     */
    private boolean isLocal;

    public PlatformRuntimeIOException()
    {
    }

    public PlatformRuntimeIOException(boolean isLocal)
    {
        this.isLocal = isLocal;
    }

    public PlatformRuntimeIOException(String message)
    {
        super(message);
    }

    public PlatformRuntimeIOException(String message, Throwable cause, boolean isLocal)
    {
        super(message, cause);
        this.isLocal = isLocal;
    }

    public PlatformRuntimeIOException(Throwable cause)
    {
        super(cause);
    }

    public boolean isLocal()
    {
        return isLocal;
    }
}
