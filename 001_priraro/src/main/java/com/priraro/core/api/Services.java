package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * Interface to discover and lookup Services
 */
@Contract
public interface Services extends ServicesLookup,ServiceInfoProvider {
    <T> Reference<T> lookupFirst(Class<T> type,boolean isContract);
    <T> T lookupFirst(Class<T> type);
    <T> Reference<T> lookup(Class<T> type,String filter,boolean isContract);
    <T> T lookup(Class<T> type,String filter);
    <T> Reference<T> lookup(Type type,Set<String> tags,String filter,boolean isContract);
    <T> List<Reference<T>> lookup(Type type,Set<String> tags,String filter);
    <T> T lookupFirst(Type type,Set<String> tags,String filter);
    /**
     * The api is given by name rather than by class, so the result is an untyped Object and
     * callers must cast it themselves.
     */
    Object lookup(String api,String filter);
    Injector getInjector();
    
    /**
     * Callback to return an appropriate ServiceLookupException when a requested
     * service was not found but was expected to be found.
     *
     * @param api the requested api
     * @param contractClasses the contracts of the requested service.
     * @param filter the filter used for the lookup
     * @param lookups the attempted lookups
     * @return A ServiceLookupException to be thrown
     */
    ServiceLookupException wasExpectedToBeFound(String api, Set<String> contractClasses,
                                               String filter, List<ServiceLookup> lookups);    
}
