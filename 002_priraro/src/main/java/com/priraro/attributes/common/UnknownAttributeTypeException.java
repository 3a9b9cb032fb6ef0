package com.priraro.attributes.common;

import com.priraro.common.PlatformRuntimeException;

/**
 * An exception that indicates that a property has an unrecognizable type.
 *
 */
public class UnknownAttributeTypeException extends PlatformRuntimeException {
    /**
     * These constructors only pass through to PlatformRuntimeException; this class adds no state
     * of its own.
     */
    public UnknownAttributeTypeException() {
    }

    public UnknownAttributeTypeException(String message) {
        super(message);
    }

    public UnknownAttributeTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownAttributeTypeException(Throwable cause) {
        super(cause);
    }
}
