/*
 * Keeps a service container's registrations in one multi-valued map whose string keys are built by
 * toKey from a contract or class name, an optional service name and optional qualifiers.
 * Registration flows through the register overloads: they fill in name, aliases, contracts,
 * qualifiers and rank from the helper, then the core overload creates a Registration via the
 * abstract createRegistrationRef. It files that Registration under its concrete class name, each
 * contract and alias key, and singleton superclasses, then injects it and may run postConstruct.
 * Lookups compose the same keys, call the subclass hook doDeferredRegistration first, and fall
 * back to the parent container and to contextual providers. Map changes in the core register run
 * while holding the map's monitor.
 */
package com.priraro.core;

import com.priraro.common.FilteredList;
import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Resetable;
import com.priraro.config.common.Environment;
import com.priraro.config.common.PicoProviderHelper;
import com.priraro.core.api.Injector;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceInfoProvider;
import com.priraro.core.api.ServiceLookup;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.inject.ContextualReferenceImpl;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.spi.PlatformProvider;

import java.io.PrintWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Provider;

/**
 * Base implementation of {@link Services}, {@link ServicesWriteable},
 * {@link ServiceInfoProvider}, and {@link Resetable}.
 */
public abstract class AbstractServices implements ServicesWriteable, ReadOnlyTarget, Resetable
{

    /**
     * The sysprop value to track bean lifecycle start times.
     */
    public static final String TAG_SYSPROP_LOG_START_TIMES = "logStartTimes";
    protected static final boolean REGISTER_PROXIES = false;
    /**
     * {@link Environment} helper.
     */
    protected static final Environment env;
    /**
     * {@link PicoProviderHelper} helper.
     */
    protected static final PicoProviderHelper helper;
    /**
     * Singleton bogus {@link ServiceInfo} instance.
     */
    protected static final ServiceInfo NOSI;
    /**
     * Service comparator based on service ranking.
     */
    protected static final Comparator<Registration> SERVICE_RANK_COMPARATOR;
    /**
     * The map that hold the service registrations.
     */
    protected com.priraro.common.MVMap<String, Registration> servicesByTypeAndName;
    /**
     * The parent container, if any.
     */
    protected final Services parent;
    /**
     * State flag to determine if the container is read-only.
     */
    protected boolean readOnly;

    static {
        // Set once when the class loads and shared by every instance: helper backs all the
        // metadata methods and the superclass walk in register, and reset clears this same env for
        // all containers.
        env = Environment.getInstance();
        helper = PicoProviderHelper.getInstance();
        // NOSI is what getServiceInfo returns for any provider that is not itself a ServiceInfo,
        // so callers get an object rather than null, but its name, aliases and contracts are null.
        NOSI = new NoServiceInfo();
        SERVICE_RANK_COMPARATOR = new ServiceRankingComparator();
    }

    /**
     * Lazy context holder.
     */
    protected static class LAZY {

        /**
         * Being in a nested holder class, the logger is created on the first log call, not when
         * AbstractServices loads.
         */
        static PicoLogMessages LOG = PlatformLogMessages.get(PicoLogMessages.class);
    }

    /**
     * Constructor.
     *
     * @param map    if non-{@code null} designates the backing {@link MVMap}.
     * @param parent optional parent container
     */
    protected AbstractServices(MVMap<String, Registration> map, Services parent) {
        // The parent may be null; every lookup that delegates upward checks it first.
        this.parent = parent;
        if (null == map) {
            // With no map supplied, a fresh one is built with the rank comparator, so each
            // container starts empty.
            map = new MVMap<>(SERVICE_RANK_COMPARATOR);
        }
        this.servicesByTypeAndName = map;
    }

    /**
     * Returns the parent container, if any.
     *
     * @return parent
     */
    public Services getParent() {
        return parent;
    }

    /**
     * Reports the backing map's size as the map itself counts it.
     */
    int getInstanceSize() {
        return servicesByTypeAndName.size();
    }

    @Override
    public void dump(PrintWriter out) {
        // Prints each key on its own line followed by a colon, then each registration under it,
        // indented two spaces, using the registration's toString.
        for (Map.Entry<String, List<Registration>> e : servicesByTypeAndName.entrySet()) {
            out.print(e.getKey());
            out.println(":");
            for (Registration r : e.getValue()) {
                out.print("  ");
                out.println(r);
            }
        }
    }

    //
    // Services implementation
    //
    @SuppressWarnings("unchecked")
    @Override
    public ServiceInfo getServiceInfo(Provider<?> ref) {
        // Registrations can answer as their own ServiceInfo; anything else gets the shared NOSI,
        // whose getters return false, 0 or null.
        if (!ServiceInfo.class.isInstance(ref))
            return NOSI;
        return (ServiceInfo) ref;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<Reference<T>> lookup(Class<T> type) {
        // The deferred hook runs before the read, so a subclass can register lazily declared
        // services of this type just in time to be found.
        doDeferredRegistration(type, true);
        // With null name and qualifiers the key is just the class name, e.g. "com.a.Foo"; the
        // map's list is returned through an unchecked cast.
        List<Reference<T>> result = (List) servicesByTypeAndName.get(toKey(type.getName(), null, null));
        // The parent is asked only when this container has no entry or an empty one, so local
        // registrations shadow the parent's.
        if ((null == result || result.isEmpty()) && null != parent) {
            result = parent.lookup(type);
        }
        return result;
    }

    @Override
    public <T> Reference<T> lookupFirst(Class<T> type, boolean expected) {
        // Takes the first registration under the plain class-name key, asks the parent if there is
        // none, then lets handleContextualProvider unwrap, wrap or search for a provider before
        // the expected check.
        doDeferredRegistration(type, true);
        final List<Registration> list = servicesByTypeAndName.get(toKey(type.getName(), null, null));
        Reference<T> t = list.isEmpty() ? null : list.get(0);
        if (null == t && null != parent) {
            t = parent.lookupFirst(type, expected);
        }
        t = handleContextualProvider(null, t, null, null, expected, type);
        // The expected check runs after the contextual-provider step, so a provider-made reference
        // satisfies it.
        if (expected && null == t) {
            throw new PlatformRuntimeException(type + " was expected to be found in " + toString());
        }
        return t;
    }

    @Override
    public <T> T lookupFirst(Class<T> type) {
        // Always passes expected as true, so a missing reference throws; the parent fallback below
        // runs only when a reference exists but yields a null instance.
        final Reference<T> ref = lookupFirst(type, true);
        T t = ref.get();
        if (null == t && null != parent) {
            t = parent.lookupFirst(type);
        }
        return t;
    }

    @Override
    public <T> Reference<T> lookup(Class<T> type, String name, boolean expected) {
        // Delegates with no qualifiers; the parent is tried again here if the general lookup
        // returns null.
        Reference<T> ref = lookup(type, (Set<String>) null, name, expected);
        if (null == ref && null != parent) {
            ref = parent.lookup(type, name, expected);
        }
        return ref;
    }

    @Override
    public <T> T lookup(Class<T> type, String name) {
        // With a blank name this reaches lookupFirst, which can return a reference whose instance
        // is null; only then is the parent consulted.
        T t = this.<T>lookup(type, (Set<String>) null, name, true).get();
        if (null == t && null != parent) {
            t = parent.lookup(type, name);
        }
        return t;
    }

    @Override
    public <T> Reference<T> lookup(Type type, Set<String> qualifiers, String name, boolean expected) {
        // Only plain Class types are served; any other Type throws UnsupportedOperationException.
        if (type instanceof Class) {
            Class<T> typeClass = (Class) type;
            // A non-blank name or a non-empty qualifier set selects the keyed path; otherwise the
            // call becomes lookupFirst on the class.
            if ((null != name && !name.trim().isEmpty()) || (null != qualifiers && !qualifiers.isEmpty())) {
                if (expected) {
                    // Optional lookups skip the initialization assertion.
                    assertIsInitialized();
                }
                assertIsSupported(false, typeClass);
                doDeferredRegistration(typeClass, expected);
                String key = toKey(typeClass.getName(), name, qualifiers);
                // Takes the first registration under the composed key, e.g. "com.a.Foo-bar" for
                // name "bar".
                Reference<T> t = (Reference<T>) servicesByTypeAndName.getFirstValueAs(key, typeClass);
                if (null == t && null != parent) {
                    t = parent.lookup(type, qualifiers, name, expected);
                }
                t = handleContextualProvider(null, t, qualifiers, name, expected, typeClass);
                // Success needs both a reference and a non-null instance; the key and current
                // thread are logged before the exception.
                if (expected && (null == t || null == t.get())) {
                    LAZY.LOG.serviceExpectedToBeFound(key, Thread.currentThread());
                    throw new PlatformRuntimeException(key + " was expected to be found");
                }
                return t;
            } else {
                return lookupFirst(typeClass, expected);
            }
        } else if (ParameterizedType.class.isInstance(type)) {
            // Parameterized types such as List<Foo> are rejected just like any other non-class
            // type.
            throw new UnsupportedOperationException(type.toString());
        } else {
            throw new UnsupportedOperationException(type.toString());
        }
    }

    protected <T> Reference<T> handleContextualProvider(List<ServiceLookup> lookups, Reference<T> t, Set<String> qualifiers, String name, boolean expected, Class<T> clazz) {
        if (null == t) {
            // A null first match triggers a scan of the registrations under the plain class-name
            // key for one implemented by a ContextualProvider; the first such one is wrapped,
            // optional when the lookup is not expected.
            List<Reference<T>> options = (List) servicesByTypeAndName.get(clazz.getName());
            for (Reference<T> option : options) {
                Class<?> c = option.getType();
                if (null != c && ContextualProvider.class.isAssignableFrom(c)) {
                    t = (Reference<T>) new ContextualReferenceImpl(clazz, qualifiers, name, !expected, null, option);
                    break;
                }
            }
            // The hierarchy search starts from clazz's interfaces in desperate mode, so any
            // contextual provider found there matches; Injector lookups skip it, so getInjector
            // never enters that search.
            if (null == t && !Injector.class.isAssignableFrom(clazz)) {
                t = handleContextualProvider(lookups, (Services) this, null, qualifiers, name, !expected, clazz, false, true);
            }
        } else {
            Class<?> c = t.getType();
            if (null != c) {
                // A registration implemented by a Provider is wrapped so the value comes from the
                // provider; one whose type is a Reference is replaced by the Reference it yields,
                // unwrapping one level.
                if (Provider.class.isAssignableFrom(c)) {
                    t = new ContextualReferenceImpl(clazz, qualifiers, name, !expected, null, t);
                } else if (Reference.class.isAssignableFrom(t.getType())) {
                    t = (Reference) t.get();
                }
            }
        }
        return t;
    }

    public static <T> Reference<T> handleContextualProvider(List<ServiceLookup> lookups, Services services, Object targetContext, Set<String> qualifiers, String name, boolean isOptional, Class<T> clazz, boolean startFromClass, boolean desperate) {
        // Searches in two phases: first the type graph rooted at clazz (or its interfaces), then
        // every registered ContextualProvider filtered by its supported targets. The first
        // non-null answer is returned; otherwise the result is null.
        ContextualDependency ctxDep = null;
        Stack<Class<?>> parents = new Stack();
        // The stack gives a depth-first walk; with startFromClass false, clazz itself is never
        // looked up, only its interfaces and their superinterfaces.
        if (startFromClass) {
            parents.push(clazz);
        } else {
            Class<?>[] next = clazz.getInterfaces();
            for (Class<?> i : next) {
                parents.add(i);
            }
        }
        Class parent = null;
        try {
            while (!parents.isEmpty()) {
                parent = parents.pop();
                // PlatformProvider is never searched, but its superinterfaces are also not pushed
                // because continue skips the push step below.
                if (PlatformProvider.class == parent)
                    continue;
                final List<Reference<?>> list = services.lookup(parent);
                for (Reference<?> ref : list) {
                    if (null != ref.getType()) {
                        if (ContextualProvider.class.isAssignableFrom(ref.getType())) {
                            // When not desperate and no name is given, hitIt stays false, so in
                            // that mode no provider in this phase matches.
                            boolean hitIt = desperate;
                            // hits on a contextual provider if we are desperate or the name fits if specified.
                            if (!desperate && null != name) {
                                ServiceInfo si = services.getServiceInfo(ref);
                                // A name matches either the provider's primary name or any of its
                                // aliases.
                                hitIt = null != si.getName() && si.getName().equals(name);
                                if (!hitIt) {
                                    hitIt = si.getNameAliases().contains(name);
                                }
                            }
                            if (hitIt) {
                                // The dependency descriptor is built from the first matching
                                // provider and reused for every later one.
                                if (null == ctxDep) {
                                    ctxDep = new ContextualReferenceImpl(clazz, qualifiers, name, isOptional, null, ref);
                                }
                                if (null != lookups) {
                                    // Every matching provider is recorded, even inactive ones,
                                    // giving callers a trail of what was tried.
                                    lookups.add(new ServiceLookup(ref, ctxDep));
                                }
                                Object instance = ref.get();
                                // A provider whose instance is null counts as inactive and the
                                // loop moves to the next registration.
                                if (null == instance) {
                                    // contextual provider is not active
                                    hitIt = false;
                                    continue;
                                }
                                // An exact class match means the provider itself is the requested
                                // service; it is returned cast to Reference.
                                if (clazz == instance.getClass()) {
                                    // the provider instance is itself of the requested type
                                    return (Reference) instance;
                                }
                                try {
                                    Reference<T> result = ((ContextualProvider) instance).getProvider(ctxDep);
                                    if (null != result) {
                                        return result;
                                    }
                                } catch (Exception e) {
                                    // Optional lookups log the provider's failure and return null;
                                    // required ones rethrow, wrapping checked exceptions.
                                    if (isOptional) {
                                        LAZY.LOG.swallowingOptionalInjectionFailure(e, targetContext);
                                        return null;
                                    }
                                    throw e instanceof RuntimeException ? (RuntimeException) e : new PlatformRuntimeException(e);
                                }
                            }
                        }
                    }
                }
                // Superinterfaces are pushed after each type is handled; nothing tracks visited
                // types, so an interface reached by two paths is looked up twice.
                Class<?>[] next = parent.getInterfaces();
                for (Class<?> i : next) {
                    parents.add(i);
                }
            } // while()
        } catch (Throwable t) {
            // Any failure in the first phase, including exceptions rethrown above, is wrapped
            // again with the type being searched when it happened.
            throw new PlatformRuntimeException("failed on " + parent, t);
        }
        // lookup all contextual providers and evaluate their supported target
        try {
            PicoProviderHelper helper = PicoProviderHelper.getInstance();
            List<Reference<ContextualProvider>> ctxProviderList = services.lookup(ContextualProvider.class);
            for (Reference<ContextualProvider> ref : ctxProviderList) {
                Set<Class<?>> supportedTargets = helper.supportedTargetsOf(ref);
                // An empty supported-target set means the provider accepts any target.
                if (supportedTargets.isEmpty() || supportedTargets.contains(clazz)) {
                    boolean hitIt = desperate;
                    // hits on a contextual provider if we are desperate or the name fits if specified.
                    if (!desperate && null != name) {
                        ServiceInfo si = services.getServiceInfo(ref);
                        hitIt = null != si.getName() && si.getName().equals(name);
                        if (!hitIt) {
                            hitIt = si.getNameAliases().contains(name);
                        }
                    }
                    if (hitIt) {
                        if (null == ctxDep) {
                            ctxDep = new ContextualReferenceImpl(clazz, qualifiers, name, isOptional, null, ref);
                        }
                        if (null != lookups) {
                            lookups.add(new ServiceLookup(ref, ctxDep));
                        }
                        try {
                            final ContextualProvider cprovider = ref.get();
                            Reference<T> result = cprovider.getProvider(ctxDep);
                            if (null != result) {
                                // A result is accepted only if its type is assignable to clazz;
                                // otherwise it is logged and the search continues.
                                if (clazz.isAssignableFrom(result.getType())) {
                                    return result;
                                }
                                LAZY.LOG.invalidContextualProviderResult(result.getType(), targetContext);
                            }
                        } catch (Exception e) {
                            // Failures in this phase are logged and skipped regardless of
                            // isOptional.
                            LAZY.LOG.swallowingOptionalInjectionFailure(e, targetContext);
                        }
                    }
                }
            } // for()
            return null;
        } catch (IllegalStateException e) {
            // not supported
            LAZY.LOG.swallowed(e);
            return null;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public <T> List<Reference<T>> lookup(Type type, Set<String> qualifiers, String name) {
        if (type instanceof Class) {
            Class<T> typeClass = (Class) type;
            // Same key rules as the single lookup, but initialization is always asserted and the
            // deferred hook runs as not expected.
            if ((null != name && !name.trim().isEmpty()) || (null != qualifiers && !qualifiers.isEmpty())) {
                assertIsInitialized();
                assertIsSupported(false, typeClass);
                doDeferredRegistration(typeClass, false);
                String key = toKey(typeClass.getName(), name, qualifiers);
                List<Registration> t = servicesByTypeAndName.get(key);
                // The parent's list is used only when this container's list is missing or empty,
                // never merged.
                if ((null == t || t.isEmpty()) && null != parent) {
                    t = (List) parent.lookup(type, qualifiers, name);
                }
                return (List) t;
            } else {
                return lookup(typeClass);
            }
        } else if (type instanceof ParameterizedType) {
            throw new UnsupportedOperationException(type.toString());
        } else {
            throw new UnsupportedOperationException(type.toString());
        }
    }

    @Override
    public <T> List<Reference<T>> lookupAndResolve(final Type type, final Set<String> qualifiers, final String name, final List<String> aliasesPreferred) {
        // If any element is implemented by a Provider, the whole list is returned as a read-only
        // lazy view; otherwise the raw list is returned as is.
        final List<Reference<T>> list = lookup(type, qualifiers, name);
        for (final Reference<T> ref : list) {
            final Class<?> clazz = ref.getType();
            if (null != clazz) {
                if (Provider.class.isAssignableFrom(clazz)) {
                    final Map<Reference<T>, Reference<T>> resolved = new ConcurrentHashMap<>();
                    // The filter accepts everything, so the view keeps the list's size and order
                    // and only changes what get returns.
                    final FilteredList<Reference<T>> filtered = new FilteredList<Reference<T>>(list, new FilteredList.Filter<Reference<T>>() {
                        @Override
                        public boolean accept(final Reference<T> item) {
                            return true;
                        }
                    }) {
                        @Override
                        public Reference<T> get(final int item) {
                            final Reference<T> ref = super.get(item);
                            if (!Provider.class.isAssignableFrom(ref.getType())) {
                                return ref;
                            }
                            // Resolved references are cached per original reference in a
                            // concurrent map, so a provider is asked once per view once it
                            // answers.
                            Reference<T> resolvedRef = resolved.get(ref);
                            if (null == resolvedRef) {
                                if (ContextualProvider.class.isAssignableFrom(ref.getType())) {
                                    final ContextualProvider<T> ctxProvider = (ContextualProvider<T>) ref.get();
                                    // Contextual providers are tried with the requested name, then
                                    // each preferred alias in order, then no name; e.g. name "x"
                                    // and aliases ["a","b"] try x, a, b, null and stop at the
                                    // first non-null answer. Every attempt is optional.
                                    if (null != name) {
                                        ContextualReferenceImpl ipCtx = new ContextualReferenceImpl(type, qualifiers, name, true, null, null);
                                        resolvedRef = (Reference) ctxProvider.getProvider(ipCtx);
                                    }
                                    if (null == resolvedRef && null != aliasesPreferred) {
                                        for (final String alias : aliasesPreferred) {
                                            ContextualReferenceImpl ipCtx = new ContextualReferenceImpl(type, qualifiers, alias, true, null, null);
                                            resolvedRef = (Reference) ctxProvider.getProvider(ipCtx);
                                            if (null != resolvedRef) {
                                                break;
                                            }
                                        }
                                    }
                                    if (null == resolvedRef) {
                                        final ContextualReferenceImpl ipCtx = new ContextualReferenceImpl(type, qualifiers, null, true, null, null);
                                        resolvedRef = (Reference) ctxProvider.getProvider(ipCtx);
                                    }
                                } else {
                                    // A plain Provider is called directly and a non-null service
                                    // is wrapped in a SimpleReference.
                                    final T service = ((Provider<T>) ref.get()).get();
                                    if (null != service) {
                                        resolvedRef = SimpleReference.create(service);
                                    }
                                }
                                // A failed resolution yields a null reference and is not cached,
                                // so the next get on that index asks the provider again.
                                if (null == resolvedRef) {
                                    resolvedRef = SimpleReference.nullRef();
                                } else {
                                    resolved.put(ref, resolvedRef);
                                }
                            }
                            return resolvedRef;
                        }
                    };
                    return Collections.unmodifiableList(filtered);
                }
            }
        }
        return list;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public <T> T lookupFirst(Type type, Set<String> qualifiers, String name) {
        // Passes expected as true, so a missing reference throws; the parent is asked only when
        // the instance is null.
        T t = this.<T>lookup(type, qualifiers, name, true).get();
        if (null == t && null != parent) {
            t = parent.lookupFirst(type, qualifiers, name);
        }
        return t;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object lookup(String typeName, String name) {
        try {
            // Class.forName loads through the loader that defined this class; any failure,
            // including lookup exceptions, is wrapped in PlatformRuntimeException.
            Class<?> c = Class.forName(typeName);
            return lookup(c, name);
        } catch (Exception e) {
            throw new PlatformRuntimeException(e);
        }
    }

    @Override
    public Injector getInjector() {
        // Uses an optional lookup so a missing Injector gives null; with the Injector exclusion in
        // handleContextualProvider, this never triggers the contextual-provider search.
        final Reference<Injector> ri = lookupFirst(Injector.class, false);
        Injector injector = null == ri ? null : ri.get();
        return injector;
    }

    @Override
    public ServiceLookupException wasExpectedToBeFound(String typeName, Set<String> qualifiers, String name, List<ServiceLookup> lookups, Throwable topCause) {
        String key = toKey(typeName, name, qualifiers);
        Throwable cause = null;
        // With no lookup trail given, a one-entry trail is built, and any failure recorded on a
        // matching registration replaces topCause.
        if (null == lookups) {
            ServiceLookup lookup = new ServiceLookup(typeName, qualifiers, name);
            lookups = Collections.singletonList(lookup);
            cause = getCause(lookup);
            if (null != cause) {
                topCause = cause;
            }
        }
        // Requests for java.lang.ref.Reference get a dedicated log message before the exception is
        // built.
        if (java.lang.ref.Reference.class.getName().equals(typeName)) {
            LAZY.LOG.javaLangRefUsed(key);
        }
        return new ServiceLookupException(key + " was expected to be found", topCause, lookups);
    }

    protected Throwable getCause(ServiceLookup lookup) {
        if (null != lookup.lookup_clazz) {
            // The lookup is optional, so a missing service yields null rather than throwing; only
            // Registration references carry a failure cause.
            Reference<?> ref = lookup(lookup.lookup_clazz, lookup.lookup_name, false);
            if (ref instanceof Registration) {
                return ((Registration) ref).getFailedCause();
            }
        }
        return null;
    }

    /**
     * Formats the key used with the MultiMap
     * <p>
     *
     * @param contract
     * @param name
     * @param qualifiers
     * @return the key to use for the services
     */
    public static String toKey(String contract, String name, Set<String> qualifiers) {
        // Empty qualifiers count as none; the set's toString is appended. With contract
        // "com.a.Foo": no name and no qualifiers gives "com.a.Foo"; name "bar" gives
        // "com.a.Foo-bar"; qualifiers {q} give "com.a.Foo-[q]"; both give "com.a.Foo-bar[q]".
        if (null != qualifiers && !qualifiers.isEmpty()) {
            if (null == name) {
                return contract + "-" + qualifiers;
            }
            return contract + "-" + name + qualifiers;
        } else if (null == name) {
            return contract;
        } else {
            return contract + "-" + name;
        }
    }

    /**
     * Extracts the contract from a formatted key.
     * <p>
     *
     * @param key the formatted key
     * @return the key from a formatted key
     */
    public static String toContract(String key) {
        // Cuts at the first dash, so "com.a.Foo-bar[q]" gives "com.a.Foo"; a key with no dash, or
        // one starting with a dash, is returned whole.
        int pos = key.indexOf('-');
        if (pos > 0)
            return key.substring(0, pos);
        return key;
    }

    //
    // Resetable implementation
    //
    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setReadOnly() {
        // One-way: no method here clears the flag.
        readOnly = true;
    }

    @Override
    public void reset() {
        // A read-only container throws IllegalStateException; otherwise all registrations are
        // dropped and the static Environment shared by all instances is reset.
        assertNotReadOnly();
        servicesByTypeAndName.clear();
        env.reset();
    }

    //
    // Overrideable helper api
    //

    /**
     * Assert if this is supported for lookup
     * <p>
     *
     * @param registration {@code true} if this is supported for registration
     * @param contract     the contract to test
     */
    protected void assertIsSupported(boolean registration, Type contract) {
        // Only Class contracts pass to the name-based check; any other Type throws
        // IllegalArgumentException.
        if (Class.class.isInstance(contract)) {
            Class<?> c = Class.class.cast(contract);
            assertIsSupported(registration, c.getName());
        } else {
            throw new IllegalArgumentException("contract is not supported for lookup: " + contract);
        }
    }

    /**
     * Assert if this contract name is supported for lookup.
     * <p>
     *
     * @param contract
     * @param registration {@code true} if this is supported for registration
     */
    protected void assertIsSupported(boolean registration, String contract) {
        // empty - subtype override
    }

    @Override
    public boolean isReady() {
        // The base container reports ready unconditionally; subclasses may override.
        return true;
    }

    /**
     * Assert this is not read-only, if so maps to {@link IllegalStateException}
     */
    protected void assertNotReadOnly() {
        // Throws without a message; in this class only reset calls it.
        if (isReadOnly())
            throw new IllegalStateException();
    }

    /**
     * Assert that this is initialized
     */
    protected void assertIsInitialized() {

    }

    /**
     * Perform deferred service beans of the specified type
     *
     * @param type     specifies which deferred service declaration(s) to resolve
     * @param expected {@code true} if the service is expected to be found
     */
    protected void doDeferredRegistration(Class<?> type, boolean expected) {
        // empty - subtype override
    }

    //
    // ServicesWriteable implementation
    //
    @Override
    public Reference<?> register(Object serviceOrClass) {
        // With no extra contracts and passManagement null, the core register later treats only a
        // Class argument as managed.
        Reference<?> ref = register(serviceOrClass, null, null);
        return ref;
    }

    @Override
    public Reference<?> register(Object serviceOrClass, Collection<String> extraContracts, Boolean passManagement) {
        // Aliases come from the helper; the next overload reads them again itself, and the
        // LinkedHashSet there drops the duplicates.
        List<String> aliases = aliasNamesOf(serviceOrClass);
        return register(serviceOrClass, aliases, extraContracts, false, passManagement, null);
    }

    @Override
    public Reference<?> register(Object serviceOrClass, List<String> extraAliases, Collection<String> extraContracts, boolean force, Boolean passManagement, Object providerConfig) {
        String name = simpleNameOf(serviceOrClass);
        // Helper aliases keep their order and come first; extra aliases already present are
        // dropped.
        Set<String> aliases = new LinkedHashSet<>(aliasNamesOf(serviceOrClass));
        if (null != extraAliases) {
            aliases.addAll(extraAliases);
        }
        Set<String> contracts = contractsOf(serviceOrClass);
        if (null != extraContracts) {
            contracts.addAll(extraContracts);
        }
        Set<String> qualifiers = qualifiersOf(serviceOrClass);
        boolean dynamic = isDynamic(serviceOrClass);

        // Passing any extra contracts forces registration, so existing contract keys are
        // registered again; ranking is left null and computed later.
        return register(serviceOrClass, name, new ArrayList(aliases),
                contracts, qualifiers, dynamic, null,
                force || (null != extraContracts && !extraContracts.isEmpty()),
                passManagement, providerConfig);
    }

    @Override
    public Reference<?> register(Object serviceOrClass, String serviceName, Set<String> contracts, Set<String> qualifiers, boolean dynamic, boolean force) {
        // Passes null aliases, ranking and passManagement, so those are derived in the core
        // overload.
        return this.register(serviceOrClass, serviceName, null, contracts, qualifiers, dynamic, null, force, null);
    }

    @Override
    public Reference<?> register(Object serviceOrClass, String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers, boolean dynamic, Integer serviceRanking, boolean force, Boolean passManagement) {
        return register(serviceOrClass, serviceName, aliases, contracts, qualifiers, dynamic, serviceRanking, force, passManagement, null);
    }

    @Override
    public Reference<?> register(Object serviceOrClass, String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers, boolean dynamic, Integer serviceRanking, boolean force, Boolean passManagement, Object providerConfig) {
        // A qualifier set with more than one entry is rejected before anything is created.
        if (null != qualifiers && qualifiers.size() > 1) {
            throw new IllegalArgumentException("no more than one qualifier is currently supported");
        }
        // A blank service name becomes null, so the service is filed under the bare contract key.
        if (null != serviceName && serviceName.trim().isEmpty()) {
            serviceName = null;
        }
        if (null == contracts) {
            contracts = contractsOf(serviceOrClass);
        }
        // Ranking comes from the helper unless given; a null service gets rank 0.
        if (null == serviceRanking) {
            if (null != serviceOrClass) {
                serviceRanking = serviceRankOf(serviceOrClass);
            } else {
                serviceRanking = 0;
            }
        }
        if (null == passManagement) {
            // Management defaults to true only when a Class rather than an instance is registered;
            // this decides whether postConstruct can run later.
            passManagement = serviceOrClass instanceof Class;
        }
        int runLevel = serviceOrClass != null ? runLevelOf(serviceOrClass) : 0;
        Registration<?> ref = createRegistrationRef(serviceOrClass, serviceName, aliases, contracts, qualifiers, dynamic, serviceRanking, runLevel, passManagement, providerConfig);
        assert null != ref;
        // The hook runs before the lock is taken and before any map change.
        aboutToRegister(ref, serviceOrClass, contracts);
        boolean added = false;
        Set<String> origContracts = null;
        Registration<Object> origRef;
        // Finding, adding and the per-contract and superclass entries happen as one step while
        // holding the map's monitor; the lookup methods here do not take it.
        synchronized (servicesByTypeAndName) {
            // Looks for an existing registration that the map treats as matching ref.
            origRef = servicesByTypeAndName.findValue(ref);
            // Unforced re-registration keeps the old contracts so their keys are skipped below;
            // with the default hook, a typed original wins and nothing new is filed under the type
            // name.
            if (null != origRef && !force) {
                ServiceInfo si = getServiceInfo(origRef);
                origContracts = si.getContracts();
                ref = optionallyReplaceRegistration(origRef, ref);
            } else if (null == origRef) {
                Class<?> type = ref.getType();
                // A new registration is filed under its concrete class name unless its type is
                // null or a dynamic proxy class.
                if (null != type && !Proxy.isProxyClass(type)) {
                    adding(ref);
                    servicesByTypeAndName.add(type.getName(), (Registration) ref);
                    added = true;
                }
            } else {
                // Forced: the replacement is filed under its type name only if the hook returned
                // something other than the original; with the default hook a typed original is
                // kept, so only contract keys are refreshed.
                ref = optionallyReplaceRegistration(origRef, ref);
                if (ref != origRef) {
                    Class<?> type = ref.getType();
                    if (!Proxy.isProxyClass(type)) {
                        servicesByTypeAndName.add(type.getName(), (Registration) ref);
                        added = true;
                    }
                }
            }
            // Aliases are copied into a HashSet, dropping duplicates and their order.
            final Set<String> set = null == aliases ? null : new HashSet<>(aliases);
            for (String contract : contracts) {
                if (null != origContracts && origContracts.contains(contract)) {
                    continue;
                }
                assertIsSupported(true, contract);
                // Each contract gets an entry under the service name; e.g. name "foo", aliases
                // ["", "bar", "foo"] and contract "com.a.Api" give keys "com.a.Api-foo",
                // "com.a.Api" and "com.a.Api-bar".
                register(ref, serviceName, contract, qualifiers);
                if (null != set) {
                    for (String alias : set) {
                        // A blank alias stands for the unnamed key and is used only when the
                        // service has a name; an alias equal to the name per PicoUtils.eq is
                        // skipped as it is already filed.
                        if (alias.trim().isEmpty()) {
                            alias = null;
                        }
                        if ((null == alias && null != serviceName) ||
                                (null != alias && !PicoUtils.eq(serviceName, alias))) {
                            register(ref, alias, contract, qualifiers);
                        }
                    }
                }
            }
            // need to consider the bean classes in the hierarchy
            if (null != serviceOrClass && !Class.class.isInstance(serviceOrClass)) {
                // Only instances walk their superclass chain, stopping before Object; superclasses
                // the helper marks as singleton services get this registration under their name if
                // absent.
                for (Class<?> parent = serviceOrClass.getClass().getSuperclass();
                     ((null != parent && Object.class != parent)); parent = parent.getSuperclass()) {
                    if (helper.isSingletonService(parent)) {
                        if (servicesByTypeAndName.addIfAbsent(parent.getName(), ref)) {
                            added = true;
                        }
                    }
                }
            }
        }
        // Injection and postConstruct run after the lock is released; the added hook fires only if
        // something was filed under a type key.
        ref = postRegistrationInitialization(serviceOrClass, origRef, ref, passManagement);
        if (added) {
            added(ref);
        }
        return ref;
    }

    protected void aboutToRegister(Registration<?> ref, Object serviceOrClass, Set<String> contracts) {
    }

    protected void register(final Registration<?> ref, final String serviceName, String contract, final Set<String> qualifiers) {
        // Registrations with a null type under this key are passed to the replace hook; with the
        // default hook a typeless entry is never kept, so ref is then added, and an override
        // returning the entry itself prevents the add.
        String k = toKey(contract, serviceName, qualifiers);
        boolean gotOne = false;
        List<Registration> contractRefs = servicesByTypeAndName.get(k);
        // registrations without a type are placeholders that may be replaced
        Registration contractRef;
        for (Iterator iterator = contractRefs.iterator(); iterator.hasNext(); ) {
            contractRef = (Registration) iterator.next();
            if (null == contractRef.getType()) {
                Registration replacement = optionallyReplaceRegistration(contractRef, ref);
                assert null != replacement;
                if (replacement == contractRef) {
                    gotOne = true;
                }
            }
        }
        if (!gotOne) {
            // addIfAbsent keeps the same registration from being listed twice under one key.
            servicesByTypeAndName.addIfAbsent(k, ref);
        }
    }

    @Override
    public Reference<?> registerDynamic(Object serviceOrClass) {
        // Dynamic, unnamed, unforced, with contracts and qualifiers left null so contracts come
        // from the helper.
        return register(serviceOrClass, (String) null, null, null, true, false);
    }

    /**
     * Registers this instance in the configured
     * {@link Services} instance without a service name.
     * <p>
     * Registration uses the following contracts
     * <ul>
     * <li>{@link ServiceInfoProvider}
     * <li>{@link Services}
     * <li>{@link ServicesWriteable}
     * </ul>
     * If a lifecycle is given it is registered as well, under {@code aliasesForLifecycle}
     * or else {@link LifecycleServices}.
     */
    public void registerPrimitiveSelf(LifecycleServices lifecycle, Set<String> aliasesForLifecycle) {
        // These interface names are passed in the contracts position, so the container is found by
        // any of the three contracts; force is true and management false, so no postConstruct
        // runs.
        Set<String> aliases = new HashSet<>(Arrays.asList(ServiceInfoProvider.class.getName(), Services.class.getName(), ServicesWriteable.class.getName()));
        Reference<?> ref = register(this, null, null, aliases, null, false, null, true, false);
        assert null != ref;
        if (null != lifecycle) {
            // The lifecycle object is filed under the given set, or under LifecycleServices alone
            // when none is given.
            aliases = null == aliasesForLifecycle ? Collections.singleton(LifecycleServices.class.getName()) : aliasesForLifecycle;
            ref = register(lifecycle, null, null, aliases, null, false, null, true, false);
            assert null != ref;
        }
    }

    /**
     * Registers this instance in the configured
     * {@link Services} instance without a service name.
     * <p>
     * Registration uses the following contracts
     * <ul>
     * <li>{@link ServiceInfoProvider}
     * <li>{@link Services}
     * <li>{@link ServicesWriteable}
     * </ul>
     */
    public void registerFullSelf() {
        // Same contracts and flags as registerPrimitiveSelf, without a lifecycle object.
        Set<String> aliases = new HashSet<>(Arrays.asList(
                ServiceInfoProvider.class.getName(), Services.class.getName(), ServicesWriteable.class.getName()));
        Reference<?> ref = register(this, null, null, aliases, null, false, null, true, false);
        assert null != ref;
    }

    /**
     * As read-only clone
     *
     * @return NB
     */
    public MVMap<String, Reference<?>> getServicesByTypeAndName() {
        // The double cast through raw MVMap is needed because generic types are invariant; the
        // clone is the map's own read-only copy.
        return (MVMap<String, Reference<?>>) (MVMap) servicesByTypeAndName.readOnlyClone();
    }

    //
    // Helper api
    //
    /**
     * Called before we attempt to add the service
     */
    protected void adding(Registration<?> ref) {
    }

    /**
     * Called after the service has been added.
     */
    protected void added(Registration<?> ref) {
    }

    /**
     * May be overriden to optionally replace/override a newly created registration
     * <p>
     *
     * @param origRef if non-null is the original  registration being replaced
     * @param ref     is the newly created registration ref
     * @return NB {@link Registration}
     */
    public Registration<?> optionallyReplaceRegistration(Registration<?> origRef, Registration<?> ref) {
        // No original or a typeless original gives the new ref; a typed original is kept.
        return null != origRef && null != origRef.getType() ? origRef : ref;
    }

    /**
     * May be overriden to perform {@link com.priraro.core.api.PostConstruct} etc
     *
     * @param origRef         if not equal to {@code ref} is the existing registration
     * @param ref             the new registration ref (created)
     * @param weOwnManagement see {@link com.priraro.core.api.ServiceInfo#isManaged()}
     */
    protected Registration<?> postRegistrationInitialization(Object serviceOrClass, Registration<Object> origRef, Registration<?> ref, boolean weOwnManagement) {
        // When the hook kept the original, the references are equal and injection is skipped.
        // Otherwise injection targets the new ref on first registration, and the original whenever
        // one existed, which is also what is returned.
        if (origRef != ref) {
            ref = null == origRef ? ref : origRef;
            Injector injector = getInjector();
            if (null != injector) {
                injector.inject(ref, serviceOrClass);
            }
        }
        // A Class object is never a PostConstruct instance, so with the default management flag
        // this runs only when a caller passes true for an instance.
        if (weOwnManagement && PostConstruct.class.isInstance(serviceOrClass)) {
            long pcStart = System.currentTimeMillis();
            PostConstruct.class.cast(serviceOrClass).postConstruct();
            long pcEnd = System.currentTimeMillis();
            // Elapsed time is in milliseconds, recorded against the service and logged.
            TimeCheck.recordElapsed(serviceOrClass, ".postConstruct", pcEnd - pcStart);
            LAZY.LOG.postConstructStats(serviceOrClass, pcEnd - pcStart);
        }
        return ref;
    }

    /**
     * Creates a registration ref for a service
     * <p>
     *
     * @param serviceOrClass the service/class to wrap in a ref
     * @param serviceName    if non-null is service name to assign the service
     * @param aliases        the alias names of the service
     * @param contracts      the fully-qualified class names of the contracts exported by the service
     * @param qualifiers     an optional set of qualifiers of the service
     * @param dynamic        {@code true} if the service is dynamic - i.e. has single-use lifecycle
     * @param serviceRanking the service ranking for lookup purposes
     * @param runLevel
     * @param weOwnManagent  see {@link ServiceInfo#isManaged()}
     * @param providerConfig the runtime configuration for the configurable registration
     * @return NB
     */
    protected abstract Registration<?> createRegistrationRef(Object serviceOrClass, String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers, boolean dynamic, int serviceRanking, int runLevel, boolean weOwnManagent, Object providerConfig);

    /**
     * Called to indicate you are finished using a service. It calls preDestroy on an active, managed service
     * and then offers the ref for removal.
     * <p>
     *
     * @param ref the ref being de-registered
     */
    protected void internalReleaseRegistrationRef(Reference<?> ref) {
        // preDestroy runs only for an active, managed service whose instance implements it; the
        // removal hook is offered the reference in every case.
        ServiceInfo si = getServiceInfo(ref);
        if (si.isActive()) {
            if (si.isManaged()) {
                if (PreDestroy.class.isInstance(ref.get())) {
                    checkActiveDynamicBeforeRelease(ref);
                    PreDestroy.class.cast(ref.get()).preDestroy();
                }
            }
        }
        optionallyRemoveRegistrationRef(ref);
    }

    protected void checkActiveDynamicBeforeRelease(Reference<?> ref) {
        ServiceInfo si = getServiceInfo(ref);
        // Active services that are not dynamic are only logged; release continues either way.
        if (si.isActive() && !si.isDynamic()) {
            LAZY.LOG.releasingNonDynamicActiveService(ref);
        }
    }

    /**
     * Hook method to notify subclass that a reference should be removed.
     *
     * @param ref
     */
    protected void optionallyRemoveRegistrationRef(Reference<?> ref) {
    }

    /**
     * Collects the contracts of the service/class
     * <p>
     *
     * @param o service/class
     * @return set of contract class names
     */
    protected Set<String> contractsOf(Object o) {
        // Contract names come from the helper; subclasses override this to change how contracts
        // are found.
        Set<String> contracts = helper.allContractsOf(o);
        return contracts;
    }

    /**
     * Collects the qualifiers of the service/class
     * <p>
     *
     * @param o service/class
     * @return set of qualifiers
     */
    protected Set<String> qualifiersOf(Object o) {
        // Qualifiers come from the helper; the core register rejects more than one.
        Set<String> qualifiers = helper.qualifiersOf(o);
        return qualifiers;
    }

    /**
     * Returns the best simple name for an object
     * <p>
     *
     * @param o the object/class to retrieve
     * @return the name or null if indeterminate
     */
    protected String simpleNameOf(Object o) {
        // The result may be null, and a blank name is later treated as no name.
        String name = helper.simpleNameOf(o);
        return name;
    }

    /**
     * Returns the alias names for an object
     * <p>
     *
     * @param o the object/class to retrieve
     * @return the list of names
     */
    protected List<String> aliasNamesOf(Object o) {
        // The result is copied into sets by the register overloads, so duplicates here are
        // harmless.
        List<String> names = helper.aliasNamesOf(o);
        return names;
    }

    /**
     * Returns whether the object/class is dynamic (single-use)
     * <p>
     *
     * @param o the object/class to test
     * @return {@code true} if the object/class is dynamic
     * @see ServiceInfo#isDynamic()
     */
    protected boolean isDynamic(Object o) {
        // Sets the dynamic flag when the register overloads derive it from the service.
        return helper.isDynamic(o);
    }

    /**
     * Returns the service rank for an object/class
     * <p>
     *
     * @param o the object/class to evaluate
     * @return the service rank
     */
    protected int serviceRankOf(Object o) {
        // Used by the core register only when no explicit ranking is given and the service is
        // non-null.
        return helper.serviceRankingOf(o);
    }

    /**
     * Returns the start runlevel for an object/class
     * <p>
     *
     * @param o the object/class to evaluate
     * @return the runlevel
     */
    protected int runLevelOf(Object o) {
        // A null service skips this and gets run level 0.
        return helper.runLevelOf(o);
    }

    /**
     * Singleton bogus {@link ServiceInfo} pre-resolved null reference bean.
     */
    protected static class NoServiceInfo implements ServiceInfo {

        /**
         * Every method returns false, 0 or null, so callers reading names, aliases or contracts
         * from it must allow for null.
         */
        @Override
        public Boolean exists() {
            return false;
        }

        @Override
        public Boolean isActive() {
            return false;
        }

        @Override
        public boolean isDynamic() {
            return false;
        }

        @Override
        public String getTypeName() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public List<String> getNameAliases() {
            return null;
        }

        @Override
        public Set<String> getContracts() {
            return null;
        }

        @Override
        public Set<String> getQualifiers() {
            return null;
        }

        @Override
        public int getServiceRanking() {
            return 0;
        }

        @Override
        public int getRunLevel() {
            return 0;
        }

        @Override
        public Boolean isManaged() {
            return false;
        }

        @Override
        public boolean isConfigDriven() {
            return false;
        }

        @Override
        public Object getProviderConfiguration() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }
    }
}
