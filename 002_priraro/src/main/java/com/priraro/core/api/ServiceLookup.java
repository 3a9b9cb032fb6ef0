package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.ContextualDependency;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;

import javax.inject.Provider;

/**
 * This class is used to embody an attempted service lookup.
 *
 */
public class ServiceLookup {

    /**
     * Which fields are set depends on the constructor. Type, name and qualifier lookups fill the
     * lookup_ fields, and provider-based lookups fill the provider_ fields.
     */
    public final Class<?>                       lookup_clazz;
    public final Set<String>                    lookup_qualifiers;
    public final String                         lookup_name;
    public final Provider<?>      provider_registration;
    public final Provider<?>                    provider;
    public final ContextualDependency           provider_ctxDep;

    //~--- constructors ---------------------------------------------------

    public ServiceLookup(final Class clazz, final Set<String> qualifiers, final String name) {
        this.lookup_clazz      = clazz;
        // A null qualifier set stays null, meaning any or none. Otherwise it is a read-only view.
        this.lookup_qualifiers = (null == qualifiers) ? null : Collections.unmodifiableSet(qualifiers);
        this.lookup_name       = name;
        this.provider_registration    = null;
        this.provider          = null;
        this.provider_ctxDep   = null;
    }

    public ServiceLookup(final Reference<?> ref, final ContextualDependency ctxDep) {
        this.provider_registration  = ref;
        this.provider         = null;
        this.provider_ctxDep  = ctxDep;
        this.lookup_clazz     = null;
        this.lookup_qualifiers= null;
        this.lookup_name      = null;
    }

    public ServiceLookup(final Provider<?> ref, final Provider<?> provider,
                         final ContextualDependency ctxDep) {
        this.provider_registration  = ref;
        this.provider         = provider;
        this.provider_ctxDep  = ctxDep;

        if (null == ctxDep) {
            this.lookup_clazz     = null;
            this.lookup_qualifiers= null;
            this.lookup_name      = null;
        } else {
            // Only a plain Class contract is kept, so a parameterized type leaves lookup_clazz
            // null. Qualifiers are never taken from the dependency.
            this.lookup_clazz      = toLookupClass(ctxDep.getGenericContractNeeded());
            this.lookup_qualifiers = null;
            this.lookup_name       = ctxDep.getName();
        }
    }

    /**
     * Creates an instance using the <tt>String</tt> class name.
     * @param typeName The class name of the desired service.
     * @param qualifiers The qualifiers to match or {@code null} for any or no
     * qualifiers needed.
     * @param name The name to match or {@code null} if it doesn't matter.
     */
    public ServiceLookup(final String typeName, final Set<String> qualifiers, final String name) {
        // A type name that cannot be loaded gives a null lookup_clazz rather than an exception.
        this(classForName(typeName), qualifiers, name);
    }

    /**
     * Loads the named class without initializing it.
     *
     * @param className The class name.
     *
     * @return The class, or {@code null} if it cannot be loaded.
     */
    public static Class classForName(final String className) {
        try {
            ClassLoader loader = Thread.currentThread()
                                       .getContextClassLoader();

            // Falls back to this class's loader when the thread has no context loader.
            loader = (null == loader) ? ServiceLookup.class.getClassLoader() : loader;

            // false skips static initialization of the loaded class.
            final Class result = Class.forName(className, false, loader);

            return result;
        } catch (final Exception ex) {
            // Any failure, including a null or unknown name, is reported as null.
            return null;
        }
    }

    public static Class toLookupClass(final Type genericContractNeeded) {
        // isInstance is false for null, so a null type also gives null.
        if (Class.class.isInstance(genericContractNeeded)) {
            return Class.class.cast(genericContractNeeded);
        } else {
            return null;
        }
    }
}
