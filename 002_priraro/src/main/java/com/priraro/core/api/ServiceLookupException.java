/*
 * An unchecked lookup failure that can carry the lookups that were tried, which callers read back
 * through getAttemptedServiceLookups.
 */
package com.priraro.core.api;

import com.priraro.common.PlatformRuntimeException;

import java.util.Collections;
import java.util.List;

/**
 * Represents an error that has occurred on a dependency lookup.
 *
 */
public class ServiceLookupException extends PlatformRuntimeException {
    static final long serialVersionUID = 1L;
    /**
     * Stays null unless a list-taking constructor got a non-null list; a null list stays null
     * rather than becoming empty.
     */
    private List<ServiceLookup> lookups;

    /**
     * Create a non-verbose instance.
     */
    public ServiceLookupException() {
    }

    public ServiceLookupException(final String message) {
        super(message);
    }

    public ServiceLookupException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ServiceLookupException(final Throwable cause) {
        super(cause);
    }

    public ServiceLookupException(final String message, final List<ServiceLookup> attemptedLookups) {
        this(message);
        // Wrapped unmodifiable so holders of the exception can't change it; the wrapper is a view,
        // so later changes to the caller's list still show through.
        this.lookups = (null == attemptedLookups) ? null : Collections.unmodifiableList(attemptedLookups);
    }

    public ServiceLookupException(final String message, final Throwable cause, final List<ServiceLookup> attemptedLookups) {
        this(message, cause);
        this.lookups = (null == attemptedLookups) ? null : Collections.unmodifiableList(attemptedLookups);
    }

    public List<ServiceLookup> getAttemptedServiceLookups() {
        return lookups;
    }
}
