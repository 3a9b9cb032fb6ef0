package com.priraro.attributes.api;

/**
 * Pairs an attribute key with ascending or descending order. A match holds these in getOrderings.
 */
public interface AttributeOrdering {

    /**
     *
     * Gets the attribute used for ordering
     *
     * @return The attribute key for ordering
     *
     *
     */
    public abstract String getKey();

    /**
     *
     * Gets the operator for the ordering scheme
     *
     * @return The ordering operator
     *
     *
     */
    public abstract OrderingOperator getOperator();

}
