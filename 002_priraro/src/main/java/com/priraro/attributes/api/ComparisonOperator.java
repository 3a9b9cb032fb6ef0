/*
 * Lists the comparison operators for attribute expressions and groups them into relational,
 * set-membership and pattern-matching sets.
 */
package com.priraro.attributes.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Mimics SQL operations and types. MongoDB has a similar ensemble of
 * operations.
 *
 *
 */
public enum ComparisonOperator {
    LIKE, EQUAL, NOTEQUAL, GT, GTE, LT, LTE, IN, NOTIN;

    /**
     * Each of the nine operators sits in exactly one of the three sets, so a contains check on a
     * set classifies any operator.
     */
    public static final Set<ComparisonOperator> RELATIONAL_COMPARISON_OPERATORS = new HashSet<>(Arrays.asList(EQUAL, NOTEQUAL,
            LT, LTE, GT, GTE));

    public static final Set<ComparisonOperator> SET_COMPARISON_OPERATORS = new HashSet<>(Arrays.asList(IN, NOTIN));

    public static final Set<ComparisonOperator> LIKE_COMPARISON_OPERATORS = new HashSet<>(Arrays.asList(LIKE));
}
