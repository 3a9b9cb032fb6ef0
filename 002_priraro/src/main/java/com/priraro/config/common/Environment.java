package com.priraro.config.common;

import com.priraro.common.PicoUtils;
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
 * Views and manages the current running environment. Supports
 * {@link com.priraro.config.spi.SystemProvider sys-providers} along with management and lookup of
 * those sys-providers.
 */
public class Environment implements Resetable {
  /** Read/write key name for identifying system mode */
  public static final String TAG_MODE = "mode";

  /** Read/write value for identifying system mode to be tool */
  public static final String TAG_TOOL_MODE = "tool";

  /** Read/write key name for identifying system scope - typically used for test purposes */
  public static final String TAG_SCOPE = "scope";

  /** Read/write value for identifying system scope to be test */
  public static final String TAG_SCOPE_TEST = "test";

  /** The lazy-loaded environment instance */
  static class LAZY {
    /**
     * Holder idiom: the singleton is built on first access to LAZY, and JVM class initialization
     * guarantees it is built only once.
     */
    private static Environment instance = new Environment();

    /** logger facade */
    static PicoLogMessages LOG = PlatformLogMessages.get(PicoLogMessages.class);

    /** ranking comparator for sys providers */
    private static SystemProviderRankingComparator sysProvComparator = new SystemProviderRankingComparator();
  }

  /** Local reference lookup into by class loaded providers */
  private Map<Class<?>, SystemProvider> sysProviders = new ConcurrentHashMap<Class<?>, SystemProvider>();

  /** Service finder - used as the basis to find and initialize sys providers */
  private ServiceFinder serviceFinder;

  /** Named values */
  private Map<String, Object> namedVals = new HashMap<String, Object>();

  public static Environment getInstance() {
    return LAZY.instance;
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   * Signals that all sys providers and their associated values should be cleared / reset.
   * </p>
   */
  @Override
  public void reset() {
    // A provider registered under several keys appears once per key here, so reset() may run more
    // than once on the same instance. Reset has to happen before the clear below, while the
    // instances are still reachable.
    for (SystemProvider sysProvider : sysProviders.values()) {
      if (Resetable.class.isInstance(sysProvider)) {
        Resetable.class.cast(sysProvider).reset();
      }
    }

    sysProviders.clear(); // these we should clear too since we may be changing the runtime environment, e.g.
    namedVals.clear();           // test-mode
  }

  /**
   * Obtains a {@link SystemProvider sys - provider}, given both the desired base provider type and if the client can
   * tolerate a potential null return.
   * <br>
   * Providers may also be set using {@link #setSystemProvider setSystemProvider} but once set they are
   * locked in place and this forms the reference that is looked up using this code path.
   *
   * @param target the desired base sys-provider, must be non-null
   * @param warnIfNotFound if true the Platform will generate a WARN level logging
   * if the requested provider cannot be found. However, if the client will tolerate the null return, then passing
   * 'false' for this argument will suppress the WARNING level logging in this case
   * @param <T> the desired sys-prov impl class to report
   */
  @SuppressWarnings("unchecked")
  public <T extends SystemProvider> T getSystemProvider(Class<T> target, boolean warnIfNotFound) {
    // Lock-free fast path; the ConcurrentHashMap allows reads without holding the sysProviders
    // lock.
    T aProvider = (T) sysProviders.get(target);

    if (null != aProvider) {
      return aProvider;
    }

    // The finder is fetched before taking the sysProviders lock. getServiceFinder locks this and
    // then sysProviders, so calling it inside the block would take the two locks in the opposite
    // order.
    ServiceFinder finder = getServiceFinder();

    // check again, this protects against what may be multiple threads trying to do the same
    // thing at "the same time"
    synchronized (sysProviders) {
      // Re-checked under the lock so that two racing threads end up sharing one instance.
      aProvider = (T) sysProviders.get(target);

      if (null != aProvider) {
        return aProvider;
      }

      // find the sys provider and initialize it
      Collection<Class<?>> providerClasses = serviceClassLoader(finder, null, target.getName(), true);
      Iterator<Class<?>> iter = providerClasses.iterator();

      // No enabled candidate: returns null, and only warns when the caller asked for it.
      if (!iter.hasNext()) {
        if (warnIfNotFound) {
          LAZY.LOG.systemProviderNotFound(target);
        }

        return null;
      }

      // Only the first class is instantiated, which is the highest ranked after sorting; the
      // remaining candidates are ignored.
      Class<?> c = iter.next();

      try {
        // The provider needs an accessible no-arg constructor; any failure is wrapped with the
        // class name.
        aProvider = (T) c.newInstance();
      } catch (Exception e) {
        throw new PlatformRuntimeException(c.getName(), e);
      }

      sysProviders.put(target, aProvider);
      // Registered under both the requested type and the implementation class, so a lookup by
      // either returns the same instance.
      sysProviders.put(c, aProvider);

      // also save all of the base types of this sys-provider, that way we will always use this instance
      // as the implementation
      Set<Class<?>> ctx = new HashSet<Class<?>>();

      ClassVisitorBuilder<Set<Class<?>>> builder = new ClassVisitorBuilder<Set<Class<?>>>();

      builder.visitor(new ClassVisitor<Set<Class<?>>>() {
                @Override
                public boolean visit(Set<Class<?>> ctx, Class<?> clazz) {
                  ctx.add(clazz);

                  return true;
                }
              }).superclasses(true).interfaces(true);

      ClassVisitor<Set<Class<?>>> visitor = builder.build();

      // The visit starts from target, not from the implementation class, so target's superclasses
      // and interfaces are the keys mapped below. Any earlier mapping for those keys is replaced.
      visitor.visit(ctx, target);

      for (Class<?> cl : ctx) {
        sysProviders.put(cl, aProvider);
      }

      return aProvider;
    }
  }

  /**
   * Support low-level test cases, etc. by allowing us to inject system providers for various outcomes. Note that this
   * is NOT a recommended external API method.
   *
   *
   * @param target the desired base system provider, must be non-null
   * @param sysProvider the new system provider to set
   */
  public <T extends SystemProvider> void setSystemProvider(Class<T> target, T sysProvider) {
    // Shares the lock with getSystemProvider, so an injected provider and a discovered one cannot
    // both be stored for the same key.
    synchronized (sysProviders) {
      T aProvider = (T) sysProviders.get(target);

      if (null != aProvider) {
        // An existing registration under target is never overwritten, including one made by an
        // earlier lookup.
        throw new PlatformRuntimeException("an instance of " + target + " is already registered");
      }

      sysProviders.put(target, sysProvider);
    }
  }

  /**
   * Performs the backend lookup against the service providers on the classpath according to the logic that the
   * {@link #serviceFinder} will attempt to find.
   *
   * @param path under what package will the service providers be defined, if missing the location set up by the
   * {@link ServiceFinder} will be leveraged
   * @param type the {@link Class#getName full-class-name} of the type of service-provider / implementation
   *
   * @return the set of classes that are identified by the service-provider resolution process, note this will still
   * have checked for module on/off using {@link #filter}
   */
  public Collection<Class<?>> serviceClassLoader(String path, String type) {
    return serviceClassLoader(getServiceFinder(), path, type, true);
  }

  /**
   * Performs the backend lookup against the service providers on the classpath according to the logic that the
   * given {@link ServiceFinder} will attempt to find.
   *
   * @param finder the {@link ServiceFinder} which should be used to perform the service-file / resource lookup
   * @param filter is the collection of valid service classes filtered, true always includes the call to
   * {@link #filter(java.util.Collection)}
   * @param path under what package will the service providers be defined, if missing the location set up by the
   * {@link ServiceFinder} will be leveraged
   * @param type the {@link Class#getName full-class-name} of the type of service-provider / implementation
   *
   * @return the set of classes that are identified by the service-provider resolution process, note this will still
   * have checked for module on/off using {@link #filter} if requested
   */
  public static Collection<Class<?>> serviceClassLoader(ServiceFinder finder, String path, String type, boolean filter) {
    // Binary nested-class names are turned into canonical form before lookup, e.g. "a.B$C" becomes
    // "a.B.C".
    if (type.indexOf('$') >= 0) {
      type = type.replace('$', '.');
    }

    Collection<Class<?>> classes = finder.resolve(path, type);

    // filter according to 'allowed / enabled' and any AvailabilityFilter's for each class
    if (filter) {
      // Filtering runs before sorting, so ranking only ever sees enabled classes.
      classes = filter(classes);
    }

    // Zero or one class needs no ranking.
    if (classes.size() > 1) {
      // sort according to Ranking
      classes = sort(finder, classes);
    }

    return classes;
  }

  /**
   * Performs the backend "filtering" for any sys provider based on the 'on / off' status of the provider or any custom
   * {@link AvailabilityFilter} that may be configured for the sys provider.
   *
   * @param set the reported locally identified {@link Class}
   *
   * @return the passed in collection if nothing was filtered, else a new {@link LinkedHashSet} without the filtered
   * classes; if null is passed a null will be returned
   */
  protected static Collection<Class<?>> filter(Collection<Class<?>> set) {
    // Copy-on-write: a new set is made only at the first removal, so an input where nothing is
    // dropped is returned as the same instance.
    LinkedHashSet<Class<?>> newSet = null;

    if (null != set) {
      for (Class<?> c : set) {
        String name = c.getName();

        // Every class is gated by a system property named after the class itself; SysProp.isSet is
        // given true as the fallback.
        if (!SysProp.isSet(name, true)) {
          LAZY.LOG.filtered(c);

          if (null == newSet) {
            newSet = new LinkedHashSet<>(set);
          }

          // Removal happens on the copy while iteration continues over the original, which avoids
          // a ConcurrentModificationException.
          newSet.remove(c);

          continue;
        }

        // also filter for any custom AvailabilityFilter.
        AvailabilityConstraint ac = c.getAnnotation(AvailabilityConstraint.class);

        if (null != ac) {
          boolean wasFiltered = false;

          // obtain and apply the custom bean, if set
          Class<? extends AvailabilityFilter> filterClass = ac.value();

          try {
            // NoClassFilter marks "no custom filter"; any other class is instantiated afresh on
            // each call and needs a no-arg constructor.
            if ((null != filterClass) && (AvailabilityConstraint.NoClassFilter.class != filterClass)) {
              AvailabilityFilter filter = filterClass.newInstance();

              if (!filter.isAllowed(c)) {
                wasFiltered = true;
              }
            }

            // The annotation's sys-prop switch is only consulted when the custom filter allowed
            // the class.
            if (!wasFiltered) {
              // not yet filtered, so still apply the sys-prop availability filter if one is configured
              String sysProp = ac.sysProp();

              if ((null != sysProp) && !sysProp.isEmpty()) {
                wasFiltered = !SysProp.isSet(sysProp, true);
              }
            }
          } catch (Exception e) {
            // A filter that cannot be created or that throws aborts the whole lookup instead of
            // silently dropping the class.
            throw new PlatformRuntimeException("failed to access AvailabilityFilter for " + c + "; " + filterClass, e);
          }

          if (wasFiltered) {
            LAZY.LOG.filtered(name);

            if (null == newSet) {
              newSet = new LinkedHashSet<>(set);
            }

            newSet.remove(c);
          }
        }
      }
    }

    return (null == newSet) ? set : newSet;
  }

  /**
   * Performs the backend "sorting by ranking" for any sys provider.
   *
   * @param set the reported locally identified {@link Class}
   *
   * @return if a List, then the sorted results will be modified in place and the passed in list will be returned as
   * such, a {@link LinkedHashSet} is otherwise returned and the original set that was passed in will be untouched
   */
  protected static Collection<Class<?>> sort(ServiceFinder serviceFinder, Collection<Class<?>> set) {
    // skip sorting when the finder already handles the ordering
    if (serviceFinder.isOrderingHandled()) {
      return set;
    }

    boolean isList = List.class.isInstance(set);
    // A List argument is sorted in place, which changes the caller's list. Any other collection is
    // copied first and left untouched.
    List<Class<?>> list = (isList) ? List.class.cast(set) : new LinkedList<Class<?>>(set);

    Collections.sort(list, LAZY.sysProvComparator);

    return (isList) ? list : new LinkedHashSet<Class<?>>(list);
  }

  /**
   * Obtains the {@link ServiceFinder} instance, creating a default one if none has been set.
   *
   * @return the service finder in effect
   */
  public synchronized ServiceFinder getServiceFinder() {
    // Synchronized, so concurrent first callers create only one default finder.
    if (null == serviceFinder) {
      setServiceFinder(new DefaultServiceFinder());
    }

    return serviceFinder;
  }

  /**
   * Allows the {@link ServiceFinder} reference to be set.
   *
   * @param serviceFinder the service finder to use; if non-null it is also registered as a sys-provider
   *
   * @throws IllegalStateException if a service finder was already set
   */
  public synchronized void setServiceFinder(ServiceFinder serviceFinder) {
    // The finder can be set only once. Setting null leaves the field empty, so the next
    // getServiceFinder installs the default.
    if (null != this.serviceFinder) {
      throw new IllegalStateException("already initialized");
    }

    this.serviceFinder = serviceFinder;

    if (null != serviceFinder) {
      // Also registered as a sys-provider, which throws if a ServiceFinder provider is already
      // registered.
      setSystemProvider(ServiceFinder.class, serviceFinder);
    }
  }

  /**
   * Attempts to obtain the {@link ClassResolver} for this platform.
   *
   * @return the resolver in effect for the platform, can be null if the platform is not found / configured properly
   */
  public ClassResolver getClassResolver() {
    // Any registered provider that is a ClassResolver wins, whatever key it sits under, before the
    // classpath lookup is tried.
    for (SystemProvider sysProvider : sysProviders.values()) {
      if (ClassResolver.class.isInstance(sysProvider)) {
        return ClassResolver.class.cast(sysProvider);
      }
    }

    return getSystemProvider(ClassResolver.class, true);
  }

  /**
   * Allows different read/write values to be stored in the environment.
   *
   * @param name the name of the value being stored
   * @param val the associated value being stored, can be null
   */
  public void putVal(String name, Object val) {
    namedVals.put(name, val);
  }

  /**
   * Retrieves the given value, associated with the given name, or a null if no such value is retained.
   *
   * @param name the name of the value (Object) being retrieved
   */
  @SuppressWarnings("unchecked")
  public <T> T getVal(String name) {
    // Unchecked cast; a mismatched T only fails at the caller's assignment.
    return (T) namedVals.get(name);
  }

  /**
   * Wrapper for {@link #putVal putVal(Environment.TAG_MODE, mode)}.
   *
   * @param mode the given run mode for the platform
   */
  public void setMode(String mode) {
    putVal(TAG_MODE, mode);
  }

  /** Wrapper for simple {@link #getVal getVal(Environment.TAG_MODE)} API */
  public String getMode() {
    return getVal(TAG_MODE);
  }

  /**
   * Simple tool mode identification helper, useful for applications that wish to identify the development / tool
   * mode and make their behavior more conducive to that.
   */
  public boolean isToolMode() {
    return PicoUtils.eq(getMode(), TAG_TOOL_MODE);
  }
}
