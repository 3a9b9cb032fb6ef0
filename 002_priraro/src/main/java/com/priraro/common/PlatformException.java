package com.priraro.common;

/**
 * The base checked exception of the platform.
 */
public class PlatformException
    extends Exception
{
    /**
     * Kept fixed so that serialized exceptions of this class stay compatible.
     */
    static final long serialVersionUID = 1L;

    public PlatformException(String message)
    {
        super(message);
    }
}
