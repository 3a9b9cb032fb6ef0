package com.priraro.common.api;

/**
 * Type that can be reset; similar to clear(), but represents intent better.
 */
public interface Resetable
{
    /**
     * No return value or checked exception, so failures must surface as runtime exceptions.
     */
    void reset();
}
