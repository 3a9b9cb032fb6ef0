package com.priraro.attributes.api;

/**
 * One predicate of a match: an attribute key, a comparison operator and the value to compare with.
 * A match holds these in getExpressions.
 */
public interface AttributeExpression {

    /**
     *
     * Gets the attribute key that will yield a comparison value
     *
     * @return The attribute key within an entity
     *
     *
     */
    public abstract String getKey();

    /**
     *
     * Gets the operator used to compare the value
     *
     * @return The comparison operator
     *
     *
     */
    public abstract ComparisonOperator getOperator();

    /**
     *
     * Gets the value to compare to the attribute.
     *
     * @return The value to compare against
     *
     *
     */
    public abstract Object getValue();

}
