/*
 * Base for injectors bound to one services registry and one service object, giving subclasses
 * helpers that resolve single dependencies on demand. Each helper funnels into the full lookup,
 * which builds a throwaway InjectionPoint aimed at a shared scratch reference, lets it inject from
 * the registry, then reads and clears the scratch value. The inject entry points forward to the
 * two-argument inject, which is left to subclasses, and the map accessors are not supported.
 */
package com.priraro.core.inject;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.api.Services;
import com.priraro.inject.ContextualDependencyExt;
import com.priraro.inject.spi.ContextualInjector;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

public abstract class AbstractContextualInjector implements ContextualInjector {

    /**
     * Scratch target shared by every lookup call on this instance; lookup clears it before
     * building the injection point and again in finally, so no resolved value is held between
     * calls.
     */
    private final SimpleReferenceWriteable<?>          tmp = new SimpleReferenceWriteable();
    protected final Services                           services;
    protected final Object                             service;

    //~--- constructors ---------------------------------------------------

    protected AbstractContextualInjector(final Services services,
                                         final Object service) {
        this.services = services;
        this.service  = service;
    }

    //~--- methods --------------------------------------------------------


    @Override
    public <T> T inject(final T instance) {
        // With assertions enabled, rejects any instance other than the service this injector was
        // built for.
        assert (service == instance);
        return inject(null, instance);    // there is no registration reference
    }

    @Override
    public <T> T inject(final Reference<?> registrationRef,
                        final SimpleReferenceWriteable<T> componentTargetRef,
                        final Class<T> componentTargetClazz) {
        // Injection always targets the held service; the target reference and class are not
        // consulted, and a missing service is reported with this injector's toString.
        if (null == service) {
            throw new IllegalStateException(toString());
        }

        return (T)inject(registrationRef, service);
    }

    @Override
    public MVMap<Object, ContextualDependencyExt> getConstructorMap()
            throws UnsupportedOperationException {
        // This base keeps no constructor or injection-point maps.
        throw new UnsupportedOperationException();
    }

    @Override
    public MVMap<Object, ContextualDependencyExt> getInjectionPointMap()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    //~--- get methods ----------------------------------------------------

    protected <T> T get(final Reference<T> ref) {
        return (null == ref) ? null : ref.get();
    }

    // Resolves a single dependency through a temporary injection point.
    protected <T> T lookup(final String targetDesc,
                           final Type contractNeeded,
                           final Type genericContractNeeded,
                           final Set<String> qualifiers,
                           final String name,
                           final List<String> namePref,
                           final boolean isOptional,
                           final boolean isDynamic,
                           final Boolean isRef) {
        // Cleared first so a value left from an earlier call can't be returned if injection leaves
        // tmp untouched.
        tmp.set(null);

        // No member is passed; the injection point writes its resolved value into tmp.
        final InjectionPoint ip = InjectionPoint.create(tmp, null, targetDesc, contractNeeded,
                                      genericContractNeeded, qualifiers,
                                      name, namePref,
                                      isOptional, isDynamic, isRef);

        try {
            if (null == ip) {
                // Thrown inside the try, so it reaches the caller wrapped in the
                // PlatformRuntimeException below.
                throw new IllegalStateException(String.valueOf(targetDesc));
            }

            ip.injectFrom(services, null, null);

            return (T)tmp.get();
        } catch (final Exception exc) {
            // Every failure, checked or unchecked, surfaces as a PlatformRuntimeException naming
            // targetDesc.
            throw new PlatformRuntimeException("failed to inject: " + targetDesc, exc);
        } finally {
            tmp.set(null);
        }
    }

    protected <T> T lookup(final String targetDesc,
                           final Type contractNeeded, final boolean isOptional) {
        // Plain lookup: no generic type, qualifiers, name or preferred names, marked dynamic, and
        // not as a reference.
        return lookup(targetDesc, contractNeeded, null, null, null, null, isOptional, true, false);
    }

    protected <T> Reference<T> lookupRef(final String targetDesc,
                                         final Type contractNeeded,
                                         final boolean isOptional) {
        return (Reference<T>)lookup(targetDesc, contractNeeded, null, null, null, null, isOptional, true, true);
    }

    protected <T> List<T> lookupList(final String targetDesc,
                                     final Type contractNeeded,
                                     final boolean isOptional) {
        // Same arguments as the plain lookup; whether a list comes back depends on the contract
        // type given.
        return (List<T>)lookup(targetDesc, contractNeeded, null, null, null, null, isOptional, true, false);
    }

    protected List lookupRefList(final String targetDesc, final Type genericContractNeeded,
                                 final boolean isOptional) {
        // The contract is List.class while genericContractNeeded carries the element shape, such
        // as a parameterized List of References to the wanted type.
        return (List)lookup(targetDesc, List.class, genericContractNeeded, null, null, null, isOptional, true, false);
    }
}
