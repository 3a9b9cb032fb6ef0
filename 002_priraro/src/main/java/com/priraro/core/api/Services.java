package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * This interface is used to create lookup objects (wrapped inside {@link Reference}
 * objects only) that represent a class/interface that has been registered with
 * the {@link Services}.
 * <p/>
 */
@Contract
public interface Services extends ServicesLookup, ServiceInfoProvider {

    /**
     * Returns the first service that is found, or null if no service could be found.
     *
     * @param <T> The type to lookup.
     * @param clazz The class of the service to lookup
     * @param expected True if the service is expected to be found, otherwise false.
     * @return The {@link Reference service reference}, or null if not found.
     */
    public <T> Reference<T> lookupFirst(Class<T> clazz, boolean expected);

    /**
     * lookup the specified {@code type} and return the first one highest ranked match or null if none.
     * @param  clazz  class to lookup
     * @return the service or null if none
     */
    public <T> T lookupFirst(Class<T> clazz);

    /**
     * Lookup the service of the specified class and name.
     * @return a {@link Reference} to the service matching <code>clazz</code>
     */
    public <T> Reference<T> lookup(Class<T> clazz, String name, boolean expected);

    /**
     * Lookup the specified {@code type} and return the first one highest ranked match or null if none.
     * @param  clazz        Interface or class to lookup
     * @param  name Name of the service (or null for any)
     * @return the service or null if none
     */
    <T> T lookup(Class<T> clazz, String name);

    /**
     * This is similar to
     * {@link #lookupAndResolve(java.lang.reflect.Type, java.util.Set, java.lang.String, java.util.List)} but does not actively resolve the results
     * list.
     *
     * @param clazz The type to lookup
     * @param qualifiers The qualifiers to use or {@code null} if none
     * @param name The name to used, or {@code null} if none
     * @param expected Whether the service is expected to be found
     * @param <T> Type to lookup
     * @return The reference.
     */
    <T> Reference<T> lookup(Type clazz, Set<String> qualifiers, String name, boolean expected);

    /**
     * Looks up all registered services of a type. The list will contain only
     * the services matching on registration name or qualifiers.
     * @param clazz The type of the service
     * @param qualifiers The qualifiers required, or {@code null} if no
     *                   qualifiers are to be matched
     * @param name  The name to match, or {@code null} for any accepted names.
     * @param <T> The type of the service to lookup
     * @return All the services.
     */
    public <T> List<Reference<T>> lookup(Type clazz, Set<String> qualifiers, String name);

    /**
     * Looks up all registered services of a type, resolves them then. The list
     * will contain only the services matching on contract name, service name or
     * qualifiers.
     *
     * @param genericContractNeeded type type of the services to lookup
     * @param qualifiers A {@link Set} of <tt>String</tt> qualifier names that
     * need to be matched, or {@code null} for no qualifiers needed.
     * @param name The services whose registration/service name matches the
     * specified {@code name} as well or {@code null} for <i>any</i> name.
     * @param namePref Preferred names order
     * @param <T> The type of the service to lookup
     * @return All the services found
     */
    public <T> List<Reference<T>> lookupAndResolve(Type genericContractNeeded, Set<String> qualifiers, String name,
                                                   List<String> namePref);

    /**
     * This is used to lookup the first service that would normally
     * be looked up using {@link #lookup(java.lang.reflect.Type, java.util.Set, java.lang.String) }.
     * @param clazz The type of the service
     * @param qualifiers The qualifiers required or {@code null} if none
     * @param name The name to use, or {@code null} if none.
     * @param <T> The type of service to lookup
     * @return The service
     *
     */
    public <T> T lookupFirst(Type clazz, Set<String> qualifiers, String name);

    /**
     * This is used to lookup a service that would normally
     * be looked up using {@link #lookup(java.lang.reflect.Type, java.util.Set, java.lang.String) }
     * but using with a <tt>String</tt>-based class name.
     *
     * @param className The className of the service looked up
     * @param name The name to used, or {@code null} if none.
     *
     * @return The service
     *
     */
    public Object lookup(String className, String name);

    /**
     * Get the injector for use by object instances themselves to perform late, manual injection.
     *
     * @return The above described instance.
     */
    Injector getInjector();

    /**
     * This is called to indicate that something was {@code expected} to be
     * found by a lookup.
     *
     * @param targetDesc The textual description of the type of target looked up
     * or "type expected" e.g., "class Foo" or the full signature of a method.
     * @param qualifiers The qualifiers that were being looked up, if any, or
     * {@code null} if none
     * @param name The name that was used for lookups, or {@code null} if none
     * @param attemptedLookups The attempted lookups that haven't returned the
     * expected results, or {@code null} if no lookups were performed.
     * @param cause The exception raised if exceptions or thrown or {@code null}
     * if no exceptions were thrown during lookups or other code.
     *
     * @return a ServiceLookupException constructed using the 2nd-5th parameters.
     */
    public ServiceLookupException wasExpectedToBeFound(String targetDesc, Set<String> qualifiers, String name, List<ServiceLookup> attemptedLookups, final Throwable cause);

}
