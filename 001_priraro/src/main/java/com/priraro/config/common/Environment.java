package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Resetable;
import com.priraro.config.spi.SystemProvider;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.AvailabilityFilter;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;
import com.priraro.sysprop.SysProp;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PICO environment abstraction. It represents the system abstraction for a running PICO.
 * 
 *
 */
public class Environment implements Resetable {
    /**
     * Holder class, so the singleton and logger are created on first use under the JVM's
     * thread-safe class initialization.
     */
    static class LAZY {
        private static Environment instance = new Environment();

        static PicoLogMessages LOG = PlatformLogMessages.get(PicoLogMessages.class);
        
        // a single shared comparator used for sorting all service classes
        private static SystemProviderRankingComparator sysProvComparator = new SystemProviderRankingComparator();
    }

    public static Environment getInstance() {
        return LAZY.instance;
    }

	/**
	 * ConcurrentHashMap allows the unlocked read in getSystemProvider. All writes that create
	 * providers go through synchronized(sysProviders).
	 */
	private Map<Class<?>, SystemProvider> sysProviders = new ConcurrentHashMap<Class<?>, SystemProvider>();    
	private ServiceFinder serviceFinder;
	private Map<String, Object> namedVals = new HashMap<String, Object>();

    /**
     * One instance may be registered under several keys, and it is then reset once per key.
     * serviceFinder is not cleared, so setServiceFinder still throws after a reset.
     */
    public void reset() {
        for (SystemProvider sysProvider : sysProviders.values()) {
            if (Resetable.class.isInstance(sysProvider)) {
                Resetable.class.cast(sysProvider).reset();
            }
        }
        sysProviders.clear();
        namedVals.clear();
    }

    /**
     * Returns a system provider that implements the <code>target</code> interface.
     * The implementation classes are looked up through the service finder under the fully qualified
     * name of the <code>target</code> class. The first class left after filtering and sorting is
     * instantiated and registered for <code>target</code>, for the implementation class and for the
     * super-classes and interfaces of <code>target</code>.
     *
     * @param target - system provider interface.
     * @param warnIfNotFound - if true and a provider was not found, produces warning
     * @return a system provider instance, if found; null if not found.
     */    
    @SuppressWarnings({"rawtypes", "unchecked"})
	public <T extends SystemProvider> T getSystemProvider(Class<T> target, boolean warnIfNotFound) {
        // Unlocked fast path. The lookup is repeated under the lock so two threads never create
        // two providers for the same target.
        T aProvider = (T) sysProviders.get(target);
        if (null != aProvider) {
            return aProvider;
        }
        synchronized (sysProviders) {
            aProvider = (T) sysProviders.get(target);
            if (null != aProvider) {
                return aProvider;
            }
            // A null path makes the finder use its default qualifier.
            Collection<Class<?>> serviceClasses = serviceClassLoader(null, target.getName());
            Iterator<Class<?>> iter = serviceClasses.iterator();
            if (!iter.hasNext()) {
                if (warnIfNotFound) {
                    LAZY.LOG.systemProviderNotFound(target);
                }
                return null;
            }
            // Only the first class left after filtering and sorting is used; the rest are ignored.
            Class<?> implClass = iter.next();
            try {
                // newInstance needs an accessible no-argument constructor. Any failure is wrapped
                // with the implementation class name.
                aProvider = (T) implClass.newInstance();
            } catch (Exception e) {
                throw new PlatformRuntimeException(implClass.getName(), e);
            }

            sysProviders.put(target, aProvider);
            sysProviders.put(implClass, aProvider);

            // make sure we register super-classes and interfaces
            HashSet<Class<?>> ctx = new HashSet<Class<?>>();
            ClassVisitorBuilder<Set<Class<?>>> builder = new ClassVisitorBuilder<Set<Class<?>>>();
            builder.visitor(new ClassVisitor<Set<Class<?>>>() {
                @Override
                public boolean visit(Set<Class<?>> ctx, Class<?> clazz) {
                    ctx.add(clazz);
                    return true;
                }
            })
            .superclasses(true)
            .interfaces(true);
            ClassVisitor<Set<Class<?>>> visitor = builder.build();
            // The walk starts from target, not from implClass, so only target's type hierarchy
            // becomes extra keys.
            visitor.visit(ctx, target);

            for (Class<?> cl : ctx) {
                sysProviders.put(cl, aProvider);
            }

            return aProvider;
        }
    }

	/**
	 * Unlike getSystemProvider, this registers only the target key. It throws if that key already
	 * has a provider.
	 */
	public <T extends SystemProvider> void setSystemProvider(Class<T> target, T sysProvider) {
        synchronized (sysProviders) {
            T aProvider = (T) sysProviders.get(target);
            if (null != aProvider) {
                throw new PlatformRuntimeException("an instance of " + target + " is already registered");
            }
            sysProviders.put(target, sysProvider);
        }
	}

    /**
	 * Finds and loads the class implementations.
	 *
	 * @param type - type of the classes in the file.
	 * @return a collection of service classes.
	 */
	public Collection<Class<?>> serviceClassLoader(String path, String type) {
		return serviceClassLoader(getServiceFinder(), path, type, true);
	}
	/**
	 * A class is dropped when SysProp.isSet(name, true) is false for its class name. It is also
	 * dropped when its AvailabilityConstraint filter rejects it. The input is copied only on the
	 * first removal, so the caller's collection is never modified. When nothing is removed, the
	 * input itself is returned.
	 */
	protected static Collection<Class<?>> filter(Collection<Class<?>> set) {
		LinkedHashSet<Class<?>> newSet = null;
		if (null != set) {
			for (Class<?> c: set) {

				String name = c.getName();
				if (SysProp.isSet(name, true)) {
					AvailabilityConstraint constraint = (AvailabilityConstraint)c.getAnnotation(AvailabilityConstraint.class);
					if (null != constraint) {
						Class<? extends AvailabilityFilter> filterClass = constraint.value();
						try {
							AvailabilityFilter filter = (AvailabilityFilter)filterClass.newInstance();
							if (! filter.isAllowed(c)) {
								LAZY.LOG.filtered(name);
								if (null == newSet) {
									newSet = new LinkedHashSet<Class<?>>(set);
								}
								newSet.remove(c);
							}
						} catch (Exception e) {
							// A filter that cannot be created, or that throws, aborts the whole
							// lookup, unlike a missing class.
							throw new PlatformRuntimeException("failed to access AvailabilityFilter for " + c + "; " + filterClass, e);
						}
					}

				} else {
					LAZY.LOG.filtered(c);
					if (null == newSet) {
						newSet = new LinkedHashSet<Class<?>>(set);
					}
					newSet.remove(c);
				}

			}
		}
		return (null == newSet) ? set : newSet;
	}

    @SuppressWarnings("unchecked")
	protected static Collection<Class<?>> sort(ServiceFinder serviceFinder, Collection<Class<?>> set) {
        if (serviceFinder.isOrderingHandled()) {
            return set;
        }

        // A List is sorted in place. Any other collection is copied, sorted and rebuilt as a
        // LinkedHashSet so the sorted order survives.
        boolean isList = List.class.isInstance(set);
        List<Class<?>> list = (isList) ? List.class.cast(set) : new LinkedList<Class<?>>(set);

        // finally, apply the prioritized order to set
        Collections.sort(list, LAZY.sysProvComparator);

        return (isList) ? list : new LinkedHashSet<Class<?>>(list);
    }

	public static Collection<Class<?>> serviceClassLoader(ServiceFinder finder, String path, String type, boolean filter) {

        // nested class names are looked up with '.' instead of '$'
		if (type.indexOf('$') >= 0) {
			type = type.replace('$', '.');
		}

        Collection<Class<?>> classes = finder.resolve(path, type);
		if (filter) {
			classes = filter(classes);
		}
        
        // only if there are more than one
        if (classes.size() > 1) {
            // sort unless the finder handles the ordering
            classes = sort(finder, classes);
        }

		return classes;
	}

	/**
	 * Returns the currently active service finder. The service finder accessed via this instance can be used for all remaining
	 * finder resolution need within the container. The caller can also set an alternative {@link ServiceFinder}.
	 *
	 * @return a non-null {@link ServiceFinder}.
	 */
	public synchronized ServiceFinder getServiceFinder() {
		// The first call installs DefaultServiceFinder, and from then on setServiceFinder always
		// throws.
		if (null == serviceFinder) {
			setServiceFinder(new DefaultServiceFinder());
		}
		return serviceFinder;
	}

	public synchronized void setServiceFinder(ServiceFinder serviceFinder) {
		// The finder can be set once only. Setting null leaves it unset and registers nothing. A
		// non-null finder is also registered as the ServiceFinder provider, which throws if one is
		// already there.
		if (null != this.serviceFinder) {
			throw new IllegalStateException("already initialized");
		}
		this.serviceFinder = serviceFinder;
		if (null != serviceFinder) {
			setSystemProvider(ServiceFinder.class, serviceFinder);
		}
	}

    public ClassResolver getClassResolver() {
        // prefer an already registered class resolver
        for (SystemProvider sysProvider : sysProviders.values()) {
            if (ClassResolver.class.isInstance(sysProvider)) {
                return ClassResolver.class.cast(sysProvider);
            }
        }
        return (ClassResolver) getSystemProvider(ClassResolver.class, true);
    }

    public void putVal(String name, Object val) {
        namedVals.put(name, val);
    }

    @SuppressWarnings("unchecked")
    public <T> T getVal(String name) {
        // Unchecked cast: a wrong T fails with ClassCastException in the caller, not here.
        return (T) namedVals.get(name);
    }
}
