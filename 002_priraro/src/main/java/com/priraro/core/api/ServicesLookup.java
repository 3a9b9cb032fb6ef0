package com.priraro.core.api;

import com.priraro.common.api.Reference;

import java.util.List;

/**
 * Narrowest lookup view, by Class only. Services extends it with named and qualified lookups.
 */
public interface ServicesLookup {

    /**
     * Looks up all registered services of a type.
     * @param clazz The type of the service
     * @param <T> The type of the service to lookup
     * @return All the services.
     */
    <T> List<Reference<T>> lookup(final Class<T> clazz);

}
