package com.priraro.attributes.api;

/**
 *
 * An enum defining the operation used to ordering data.
 *
 *
 */
public enum OrderingOperator {

    /**
     * Direction applied to an attribute in an AttributeOrdering.
     */
    ASCENDING, DESCENDING;

}
