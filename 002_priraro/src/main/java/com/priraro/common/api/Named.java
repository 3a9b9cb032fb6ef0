package com.priraro.common.api;

/**
 * Define type to be a "name" holder.
 */
public interface Named
{
    /**
     * Gets the "name" associated with this data structure.
     * @return The "name" value.
     */
    String getName();
}
