package com.priraro.attributes.api;

import com.priraro.api.MagnetUri;

import java.util.List;

/**
 * The class used to limit and order a query of attributes
 */
public interface AttributeMatch {

    /**
     * Magic wildcard string for all attributes (single *)
     */
    public static final String ANY_ATTRIBUTE = "*";

    /**
     * Default for the max number of results return (-1, which means return all results)
     */
    public static final int MAX_RESULT_DEFAULT = -1;

    /**
     * Default for the page size of the results being return when paging
     */
    public static final int PAGE_SIZE_DEFAULT = 10;

    /**
     * Default for the page number being paged when paging (0, which is also the first page)
     */
    public static final int PAGE_NO_DEFAULT = 0;

    /**
     * Constant for unlimited results (the -1 value)
     */
    public static final int MAX_RESULTS_UNLIMITED = -1;

    /**
     * The attribute schema class name that this match applies to (or null if
     * any).
     *
     *
     */
    public abstract String getEntityClass();

    /**
     * The position at which we should start matching.
     * @return The start position to begin matching at
     */
    public abstract int getStartPos();

    /**
     * The maximum result count that will be returned as matching (or -1 if
     * unlimited).
     *
     * @return The max result cap (or -1 for unlimited)
     */
    public abstract int getMaxResults();

    /**
     * The result page size if paging.
     * @return The page size for paging.
     */
    public abstract int getPageSize();

    /**
     * The page number if paging.
     * @return The page no being paged.
     */
    public abstract int getPageNo();

    /**
     * If the match is being filtered by additional straight expressions. This
     * is more for dynamic attribute schemas where the filtering will be done
     * purely using the expressions provided.
     *
     * @return The filter expression for an advanced search or null if none.
     */
    public abstract MagnetUri getFilter();


    /**
     * The set of all attributes to match, or an empty list. If an empty list is
     * provided one should assume all attributes are to be matched against.
     *
     * @return A list of attribute names to match or empty for all
     */
    public abstract List<String> getAttributes();

    /**
     * Used to check if an attribute is listed in the include list.
     *
     * @param attribute The attribute to check.
     * @return True if the attribute should be included
     */
    public abstract boolean isIncluded(String attribute);

    /**
     * The set of all potential expressions used for
     * use by predicates or empty list if none.
     *
     * @return The list of match expressions or empty if none.
     */
    public abstract List<AttributeExpression> getExpressions();

    /**
     * The set of all specified orderings (ascending or descending) or an empty
     * list if no order desired.
     *
     * @return A list of attribute orderings
     */
    public abstract List<AttributeOrdering> getOrderings();

    /**
     * Indicates if we're matching all attributes (friendly variant of getAttributes).
     *
     * @return True if all attributes are being matched
     *
     */
    public abstract boolean isAll();

}
