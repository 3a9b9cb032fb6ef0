package com.priraro.attributes.api;

import java.util.List;
import java.util.Map;

/**
 * Special Map-like collection for the Dynamic Attributes Schema
 */
public interface AttributeContainer {

    /**
     *
     * Indicates if the underlying attribute map contains a key
     *
     * @param attKey
     *            The attribute for which to base the test.
     * @return true if the attribute is present.
     *
     *
     */
    public abstract boolean containsKey(final String attKey);

    /**
     *
     * Indicates if the underlying attribute map is sparse and does not contain
     * all the known attributes.
     *
     * @return true if the attribute map is sparse.
     *
     *
     */
    public abstract boolean isSparse();

    /**
     *
     * Get the value of given attribute as the desired type
     *
     * @param attKey
     *            The attribute to retrieve
     * @return The attribute's value or null if it does not exist
     *
     *
     */
    public abstract <T> T getValue(final String attKey);

    /**
     *
     * Get the attribute's value as a string (even if it isn't one)
     *
     * @param attKey
     *            The attribute to retrieve a string value for
     * @return The attribute's value in string form or null if it doesn't exist
     *
     *
     */
    public abstract String getValueAsString(final String attKey);

    /**
     *
     * Get the internal attribute map for reading
     *
     * @return The internal map containing all attributes
     *
     *
     */
    public abstract Map<String, Object> getAttributes();

    /**
     * Schema describing the attributes this container may hold.
     */
    public AttributeSchema getAttributeSchema();

    /**
     *
     * Runs the given match (filter) and optionally ordering of data against the
     * content within this container. This should allow the container to
     * determine if it actually matches the expressions specified in the match.
     *
     * @param match
     *            The match to test against
     * @return true if this is matched or false if not
     *
     *
     */
    public abstract boolean match(AttributeMatch match);

    /**
     * Unlike Comparable.compareTo, this returns a list rather than an ordering. Each entry carries
     * the key, the value held here and the value from toCompare, as described by
     * AttributeDifference.
     */
    public abstract List<AttributeDifference> compareTo(AttributeContainer toCompare);
}
