package com.priraro.attributes.api;

/**
 * An interface used to check a single attribute against an external supplied
 * value or validate the value itself.
 *
 */
public interface AttributeValidator {

    /**
     * Boxed Integer, so a validator can report no size limit with null.
     */
    public Integer getMaxSize();

}
