/*
 * A predicate that decides, per class, whether a type is allowed.
 */
package com.priraro.inject;

public interface AvailabilityFilter {
    public boolean isAllowed(Class<?> type);
}
