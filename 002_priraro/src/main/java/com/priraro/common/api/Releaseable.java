package com.priraro.common.api;

/**
 * This is a generic libarary interface used to denote
 * a release call to underlying resources providing 
 * a method to release all resources. 
 */
public interface Releaseable
{
    /**
     * Removes all used resources.
     */
    void release();
}
