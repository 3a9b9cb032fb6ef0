package com.priraro.common.api;

/**
 * Super type of all types that have a verification of the state of
 * itself available by checking it's integrity of the internal storage.  
 */
public interface Validatable
{
    boolean isValid();
    /**
     * IllegalStateException is unchecked, so callers are not forced to catch it.
     */
    void assertIsValid() throws IllegalStateException;
}
