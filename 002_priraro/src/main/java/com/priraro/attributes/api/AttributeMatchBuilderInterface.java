package com.priraro.attributes.api;

import com.priraro.api.MagnetUri;

/**
 * U is the match type that build returns. T is the concrete builder type itself, so every chained
 * call returns the subclass and its own methods stay callable. startPos and the pageSize/pageNo
 * pair exclude each other: setting one clears the other. A match with no attributes added covers
 * all attributes. addAll returns void, so it ends a chain. The defaults are defined on
 * AttributeMatch: -1 for unlimited results, a page size of 10 and page 0 as the first page.
 */
public interface AttributeMatchBuilderInterface<U extends AttributeMatch, T extends AttributeMatchBuilderInterface<U, T>> {


    /**
     *
     * Sets the start position to begin paging at. Calling this clears any
     * <tt>pageSize</tt> or <tt>pageNo</tt> specifications.
     *
     * @param startPos
     *            The record to starts at (0-... where 0 is the first record and
     *            ... is N-1 of the total records to search
     * @return A reference to itself for chaining
     *
     *
     */
    public abstract T startPos(final int startPos);

    /**
     *
     * Sets the number of records to return from the starting position. This is
     * either from startPos (if set) or from the beginning.
     *
     * @param maxResults
     *            A <b>positive</b> integer that limits the number of matching
     *            results returned (after potentially specifying startPos).
     * @return A reference to itself for chaining
     *
     *
     */
    public abstract T maxResults(final int maxResults);

    /**
     *
     * Sets the size of the page used to section the overall results into
     * collections. Calling this clears any <tt>startPos</tt> specification.
     *
     * @param pageSize
     *            The size of the page (number of records) to use
     * @return A reference to itself for chaining
     *
     */
    public abstract T pageSize(final int pageSize);

    /**
     *
     * Sets the page number that determines the actual slice in the aggregate
     * collection to return.
     *
     * @param pageNo
     *            The page number to retrieve
     * @return a referenece to itself for chaining.
     *
     *
     */
    public abstract T pageNo(final int pageNo);


    /**
     *
     * Sets the generic expression filter to use on the node.
     *
     * @param filter
     *            The expression filter to use when querying.
     * @return a reference to itself for chaining.
     *
     *
     */
    public abstract T filter(final MagnetUri filter);


    /**
     *
     * Adds a set of attributes to the match list. If none are specified, then
     * all are implicitly specified.
     *
     * @param attributes
     *            The list of attributes to match against
     * @return A reference to itself for chaining
     *
     */
    public abstract T addAttributes(final String... attributes);

    /**
     *
     * Convenience variant of the method that allows the caller to specify a
     * single attribute
     *
     * @param attribute
     *            The attribute name to match against
     * @return A reference to itself for chaining
     *
     *
     */
    public abstract T addAttribute(final String attribute);

    /**
     *
     * Convenience method to add all the attributes contained in a
     * comma-delimited list to the attributes to return when performing the
     * matching (via query).
     *
     * @param attributeList
     *            The comma-delimited list of attributes to add or null if
     *            non-op.
     * @return A reference to itself for chaining
     *
     *
     */
    public abstract T addAttributeList(final String attributeList);

    /**
     *
     * Adds an expression predicate (specified as a key and its value)
     *
     * @param key
     *            The attribute key to match on
     * @param value
     *            The value to match on (and the operator default to '=')
     * @return a reference to itself for chaining.
     *
     *
     */
    public abstract T addExpression(final String key, final Object value);


    /**
     *
     * Adds an expression predicate (specified as a key and its value)
     *
     * @param key
     *            The attribute key to match on
     * @param operator
     *            The operator to compare the value against
     * @param value
     *            The value to compare against
     * @return a reference to itself for chaining.
     *
     *
     */
    public abstract T addExpression(final String key, final ComparisonOperator operator, final Object value);

    /**
     *
     * Adds a predicate filter
     *
     * @param key
     *            The attribute key to match on
     * @param filter
     *            The filter to apply to the attribute
     * @return a reference to itself for chaining.
     *
     *
     */
    public abstract T addExpression(final String key, final MagnetUri filter);

    /**
     *
     * Adds an attribute ordering expression
     *
     * @param key
     *            The attribute key to order by
     * @param operator
     *            The ordering operation (asc/desc)
     * @return a reference to itself for chaining.
     *
     *
     */
    public abstract T addOrdering(final String key, final OrderingOperator operator);

    /**
     *
     * Add all the settings from a template to this spec
     *
     * @param match
     *            A spec that already has specific attributes/values in it
     *
     *
     */
    public abstract void addAll(final AttributeMatch match);

    /**
     *
     * Build the AttributeMatch object for use to search for entities
     *
     * @return The built match.
     *
     *
     */
    public abstract U build();

}
