/*
 * Extends the base service registry with a lock-and-ready lifecycle, injection and postConstruct
 * passes, event notification and lookups that span several registered Services instances. A caller
 * takes a token with lock(), then passes it to setReady and unlock; isReady holds only while that
 * token is held and running is true. setReady(lock, false) allocates the tracking sets, and the
 * lookup, register, injection and postConstruct paths record into them so that each instance is
 * processed once. Once a second Services instance is registered, the inner Unify takes over the
 * lookup methods and queries every registered registry in registration order.
 */
package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.config.common.Environment;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Event;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesListener;
import com.priraro.core.api.Startup;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.spi.ServiceConnector;
import com.priraro.spi.ServiceDecorator;
import com.priraro.spi.ServiceInterceptor;
import com.priraro.spi.ServiceListener;
import com.priraro.spi.ServiceValidator;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Provider;

/**
 * The implementation of the {@link com.priraro.core.api.Services} interface.
 * <p>
 * The CoreServices class is the primary class responsible for service lookups.
 */
public class CoreServices extends PicoServices implements Preferences {

  /**
   * Helper class for lazily initialized logging instance
   */
  static class LAZY {
    /**
     * The nested holder is initialized only on first use of LAZY, so the message bundle is not
     * fetched when CoreServices itself loads.
     */
    protected static NanoLogMessages LOG = PlatformLogMessages.get(NanoLogMessages.class);
  }

  /**
   * Filled by setReady(lock, false). While it is null, notify only logs and calls no listener.
   */
  protected List<Reference<ServicesListener>> listeners;
  /**
   * Stays null until lookup(Services.class) returns more than one registry. While it is non-null,
   * every overridden lookup delegates to it.
   */
  private Unify unify;
  /**
   * Set by setReady and cleared by reset. postStarted checks it directly, and isReady combines it
   * with the lock.
   */
  protected boolean running;
  /**
   * True only after setReady(lock, true). It gates Startup activation, injection and postConstruct
   * in postRegistrationInitialization.
   */
  protected boolean allowActivation;
  /**
   * The lock token; non-null means locked. assertLock compares tokens by identity, not by equals.
   */
  private Object key;
  /**
   * Preferences delegate. When it is null, shouldEnforceNonOptionals returns true and
   * assertIsInitialized uses the superclass check.
   */
  private Preferences opts;
  /**
   * The map passed at construction; reset rebuilds servicesByTypeAndName from it when it is
   * non-null.
   */
  protected MVMap<String, Registration> origMap;
  /**
   * Set once by setServiceMeshTemplates and dropped again by setReady(lock, false).
   */
  protected Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi;
  /**
   * Holds the class names of the apiToSpi keys, built at the same time as apiToSpi.
   */
  protected Set<String> meshedApiSet;

  /**
   * No initial map and no parent, so reset will clear the registry rather than restore it.
   */
  protected CoreServices() {
    this(null, null);
  }

  protected CoreServices(Services parent) {
    this(null, parent);
  }

  /**
   * map may be null; reset then clears servicesByTypeAndName instead of rebuilding it.
   */
  public CoreServices(MVMap<String, Registration> map, Services parent) {
    super(map, parent);
    this.origMap = map;
  }

  /**
   * While locked, assertLock(null) always throws, because a null token never matches. Defaults can
   * therefore only be set before lock. The assert allows a single assignment when assertions are
   * on.
   */
  public boolean setDefaultPreferences(Preferences opts) {
    if (null != key) {
      assertLock(null);
    }
    assert null == this.opts;
    this.opts = opts;
    return true;
  }

  @SuppressWarnings("unchecked")
  public void setServiceMeshTemplates(Map<Class<?>, MVMap<Class<?>, Object>> apiToSpi) {
    assert null == this.apiToSpi;
    this.apiToSpi = (Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>>) (Map) apiToSpi;
    meshedApiSet = new HashSet<>();
    for (Class<?> c : apiToSpi.keySet()) {
      meshedApiSet.add(c.getName());
    }
  }

  /**
   * Synchronized, and returns a fresh token that the caller must keep for setReady and unlock. A
   * second call before unlock throws.
   */
  public synchronized Object lock() {
    if (null != key) {
      throw new IllegalStateException("services are locked: " + this);
    }
    return key = new Object();
  }

  /**
   * Uses the caller's token instead of making one, and replaces opts. The assert stops opts being
   * this registry, since assertIsInitialized and shouldEnforceNonOptionals would otherwise call
   * themselves without end.
   */
  public Object lock(Object lock, Preferences opts) {
    if (null != key) {
      throw new IllegalStateException("services are locked: " + this);
    }
    if (null == lock) {
      throw new IllegalArgumentException();
    }
    assert this != opts;
    this.opts = opts;
    this.key = lock;
    return lock;
  }

  /**
   * Only the current token releases the lock. readOnly is also cleared, so registration is
   * possible again.
   */
  public synchronized void unlock(Object lock) {
    assertLock(lock);
    key = null;
    readOnly = false;
  }

  /**
   * Passes only for the exact non-null token held in key. A null argument always fails.
   */
  protected void assertLock(Object lock) {
    if (null != lock && lock == key) {
      return;
    }
    throw new IllegalStateException("invalid lock provided: " + this);
  }

  /**
   * With running true, preferences found in the registry fill opts if none were set, and
   * activation is enabled. With false, activation is disabled, the tracking sets and listeners are
   * rebuilt, and the mesh templates are dropped.
   */
  public synchronized void setReady(Object lock, boolean running) {
    assertLock(lock);
    this.running = running;
    if (running) {
      if (null == opts) {
        // Not expected, so a missing Preferences service yields null and the defaults stay in
        // place.
        Reference<Preferences> opts = lookupFirst(Preferences.class, false);
        if (null != opts) {
          this.opts = opts.get();
        }
      }
      allowActivation = true;
    } else {
      allowActivation = false;
      // reset leaves these sets null, and handleInjection and postConstructAll call add on them
      // without a null check. setReady(lock, false) must therefore run after a reset before those
      // passes. The synchronized wrappers allow use from several threads, and insertion order is
      // kept.
      alreadyProcessedInjections = Collections.synchronizedSet(new LinkedHashSet<Object>());
      alreadyProcessedPostConstructs = Collections.synchronizedSet(new LinkedHashSet<Object>());
      alreadyProcessedPostStarteds = Collections.synchronizedSet(new LinkedHashSet<Object>());
      alreadyLookedUp = Collections.synchronizedSet(new LinkedHashSet<Registration<?>>());
      // This is a non-quiet lookup, so the listener registrations land in the alreadyLookedUp set
      // created just above.
      listeners = internalLookup(ServicesListener.class, false);
      apiToSpi = null;
      meshedApiSet = null;
    }
  }

  @Override
  protected <T> T _initialize(T service) {
    super._initialize(service);
    // isReady is tested first, so the set is not touched before the registry is ready. Set.add
    // returns false for a repeat, so postStarted runs at most once per instance while the set
    // lives.
    if (isReady()
        && service instanceof PostStarted
        && alreadyProcessedPostStarteds.add(service)) {
      long st = System.currentTimeMillis();
      ((PostStarted) service).postStarted();
      com.priraro.common.TimeCheck.recordElapsed("postStarted.", service, System.currentTimeMillis() - st);
    }
    return service;
  }

  /**
   * Requires both a held lock and a running state. setReady(lock, true) without a lock is
   * impossible, because assertLock throws first.
   */
  public boolean isReady() {
    return (null != key && running);
  }

  /**
   * Returns the registry to its unconfigured state. The tracking sets become null, so the
   * null-guarded lookup and register paths stop recording until setReady(lock, false) runs again.
   */
  public void reset() {
    assertNotReadOnly();
    typesLoaded.clear();
    allowActivation = false;
    alreadyProcessedInjections = null;
    alreadyProcessedPostConstructs = null;
    alreadyProcessedPostStarteds = null;
    alreadyLookedUp = null;
    unify = null;
    listeners = null;
    running = false;
    if (null != origMap) {
      this.servicesByTypeAndName = new MVMap<>(origMap);
    } else {
      this.servicesByTypeAndName.clear();
    }
  }

  public void registerFullSelf() {
    super.registerFullSelf();
  }

  /**
   * Runs two passes over every active registration. The first injects only instances that are
   * Providers, and the second injects the rest. Because alreadyProcessedInjections.add returns
   * false for an instance already injected, Providers from the first pass are skipped in the
   * second. The first failing injection aborts the pass, wrapped in a PlatformRuntimeException.
   */
  public void handleInjection() {
    long st = System.currentTimeMillis();
    final Injector injector = getInjector();
    for (String mangledContract : servicesByTypeAndName.keySet()) {
      List<Registration> serviceRefs = servicesByTypeAndName.get(mangledContract);
      for (Registration ref : serviceRefs) {
        if (isRefActive(ref)) {
          Object instance = ((PrivateRegistration) ref).internalGet();
          if (instance instanceof Provider && alreadyProcessedInjections.add(instance)) {
            try {
              injector.inject(ref, instance);
            } catch (Exception e) {
              throw new PlatformRuntimeException(
                  "could not find a required dependency for component initialization of: " + ref,
                  e);
            }
          }
        }
      }
    }
    // Second pass. An instance registered under several contracts is still injected only once,
    // because the set is keyed by instance.
    for (String mangledContract : servicesByTypeAndName.keySet()) {
      List<Registration> serviceRefs = servicesByTypeAndName.get(mangledContract);
      for (Registration ref : serviceRefs) {
        if (isRefActive(ref)) {
          Object instance = ((PrivateRegistration) ref).internalGet();
          if (alreadyProcessedInjections.add(instance)) {
            try {
              injector.inject(ref, instance);
            } catch (Exception e) {
              throw new PlatformRuntimeException(
                  "could not find a required dependency for component initialization of: " + ref,
                  e);
            }
          }
        }
      }
    }
    com.priraro.common.TimeCheck.recordElapsed("CoreServices.handleInjection", System.currentTimeMillis() - st);
  }

  /**
   * Will attempt to construct services yet to have {@link PostConstruct#postConstruct}
   * executed.
   */
  public void postConstructAll() {
    // Works through registrations in descending run level. For example, levels 1, 5 and 10 become
    // keys -1, -5 and -10, which the TreeMap orders -10, -5, -1, giving 10, 5, 1. An
    // UnavailableException is logged and the loop continues; any other exception propagates.
    LAZY.LOG.postConstructingInitialServices();

    boolean isToolMode = Environment.getInstance().isToolMode();

    for (Map.Entry<Integer,? extends List<Registration>> entry :
        getRegistrationsOrderedByRunLevel(PostConstruct.class, false).entrySet()) {
      for (Reference ref : entry.getValue()) {
        assert ref instanceof PostConstruct;
        assert isRefActive(ref);
        // A deferred registration is skipped before it enters the set, so a later pass can still
        // postConstruct it.
        if (isToolMode && isRefDeferred(ref)) {
          AbstractServices.LAZY.LOG.deferringPostConstruct(ref);
          continue;
        }
        Object instance = ref.get();
        // Keyed by instance, so two registrations sharing one instance trigger postConstruct only
        // once.
        if (alreadyProcessedPostConstructs.add(instance)) {
          long st = System.currentTimeMillis();
          try {
            ((PostConstruct) ref).postConstruct();
            long et = System.currentTimeMillis();
            AbstractServices.LAZY.LOG.postConstructStats(ref, et - st);
            com.priraro.common.TimeCheck.recordElapsed(ref, ".postConstruct", et - st);
          } catch (com.priraro.core.spi.UnavailableException e) {
            AbstractServices.LAZY.LOG.unableToActivate(ref, e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Delegates to PrivateRegistration.replaceWith. The key argument is not consulted, and the
   * result is checked only when assertions are enabled.
   */
  public void replace(Object key, Reference<?> replaced, Object replacement) {
    assert PrivateRegistration.class.isAssignableFrom(replaced.getClass());
    boolean success = ((PrivateRegistration) replaced).replaceWith(replacement);
    assert success;
  }

  @SuppressWarnings("unchecked")
  protected void internalReleaseRegistrationRef(Reference<?> ref) {
    // Casting a null reference yields null, so the null check below still guards the release.
    PrivateRegistration<?> as = (PrivateRegistration) ref;
    if (null != as) {
      checkActiveDynamicBeforeRelease(ref);
      as.release();
    }
  }

  protected void adding(Registration<?> ref) {
    notify(Event.ADDING, ref);
  }

  protected void added(Registration<?> ref) {
    notify(Event.ADDED, ref);
  }

  /**
   * The override does nothing, so registrations are left in place.
   */
  protected void optionallyRemoveRegistrationRef(Reference<?> ref) {

  }

  protected void warnUnableToReplaceNonDynamicService(Object softGet, Object other) {
    LAZY.LOG.unableToReplaceNonDynamicService(softGet, other);
  }

  /**
   * Runs whenever running is true, without checking isReady or whether the instance is already in
   * the set. Recording the instance stops _initialize from calling postStarted on it again.
   */
  protected void postStarted(Object t) {
    if (running && t instanceof PostStarted) {
      alreadyProcessedPostStarteds.add(t);
      long st = System.currentTimeMillis();
      ((PostStarted) t).postStarted();
      com.priraro.common.TimeCheck.recordElapsed("postStarted.", t, System.currentTimeMillis() - st);
    }
  }

  /**
   * A failing preDestroy is logged and not rethrown, so callers carry on with other services.
   */
  protected void preDestroy(Object obj) {
    try {
      super.preDestroy(obj);
    } catch (Exception e) {
      LAZY.LOG.problemPreDestroying(e, obj);
    }
  }

  /**
   * Close failures are logged in the same way and do not reach the caller.
   */
  protected void close(Object obj) {
    try {
      super.close(obj);
    } catch (Exception e) {
      LAZY.LOG.problemClosing(e, obj);
    }
  }

  /**
   * Activates the given service type.
   * @param <T> The type of the service instance to create.
   * @param clazz The type.
   * @return an instance of the given type, constructed by a no-arg constructor or by the injector.
   */
  public <T> T simpleActivate(Class<T> clazz) {
    // getDeclaredConstructor treats null parameter types as an empty array, so this finds the
    // no-arg constructor. Without one, the injector is asked to build the instance, and a null
    // result raises an error carrying the reflection exception.
    Constructor<?> ctor = null;
    try {
      ctor = clazz.getDeclaredConstructor((Class[])null);
    } catch (Exception e) {
      //
      // We may be injecting constructor params
      //
      Injector injector = getInjector();
      T service = injector.inject(null, null, clazz);
      if (null == service) {
        throw new PlatformRuntimeException("unable to activate: " + clazz, e);
      } else {
        return service;
      }
    }
    try {
      // setAccessible lets a private no-arg constructor be used. Any instantiation failure is
      // wrapped unchecked.
      ctor.setAccessible(true);
      T t = (T) ctor.newInstance((Object[])null);
      return t;
    } catch (Exception e) {
      throw new PlatformRuntimeException(e);
    }
  }

  /**
   * Without opts, both the superclass check and a read-only registry are required. With opts, the
   * decision rests entirely on the delegate.
   */
  public void assertIsInitialized() {
    if (Environment.getInstance().isToolMode()) {
      //
      // Tool mode means we do not enforce the init step in any way
      //
      return;
    }
    if (null == opts) {
      super.assertIsInitialized();
      if (!isReadOnly()) {
        throw new IllegalStateException("not yet initialized");
      }
    } else {
      opts.assertIsInitialized();
    }
  }

  /**
   * Non-optional dependencies are enforced by default whenever no preferences are set.
   */
  public boolean shouldEnforceNonOptionals() {
    if (null == opts) {
      return true;
    }
    return opts.shouldEnforceNonOptionals();
  }

  /**
   * Every event is logged. Listeners are called only when the target is null or not itself a
   * ServicesListener, so listeners hear nothing about listener registrations. References whose
   * get() yields null are skipped.
   */
  public void notify(Event evt, Reference<?> target) {
    AbstractServices.LAZY.LOG.onEvent(evt, target, Thread.currentThread());
    if (null != listeners
        && (null == target || !ServicesListener.class.isAssignableFrom(target.getType()))) {
      for (Reference<ServicesListener> slr : listeners) {
        ServicesListener l = slr.get();
        if (null != l) {
          l.onEvent(evt, target, this);
        }
      }
    }
  }

  /**
   * Only active registrations that implement PostConstruct and are instances of clazz are
   * gathered. The sign of the run level sets the TreeMap order. The processed set keeps a
   * registration found under several keys from being added twice.
   */
  private Map<Integer,? extends List<Registration>> getRegistrationsOrderedByRunLevel(Class<?> clazz, boolean ascending) {
    TreeMap<Integer,ArrayList<Registration>> orderedRegistrations = new TreeMap<>();
    HashSet<Registration> processed = new HashSet<>();
    for (Map.Entry<String, List<Registration>> entry : servicesByTypeAndName.entrySet()) {
      for (Registration reg : entry.getValue()) {
        if ((reg instanceof PostConstruct)
            && isRefActive(reg)
            && clazz.isInstance(reg)) {
          int runLevel = ascending ? reg.getRunLevel() : -reg.getRunLevel();
          ArrayList<Registration> registrations = orderedRegistrations.get(runLevel);
          if (registrations == null) {
            registrations = new ArrayList<>();
            orderedRegistrations.put(runLevel, registrations);
          }
          if (!processed.contains(reg)) {
            registrations.add(reg);
            processed.add(reg);
          }
        }
      }
    }

    return orderedRegistrations;
  }

  @SuppressWarnings("unchecked")
  public void preDestroyAll() {
    for (Map.Entry<Integer, ? extends List<Registration>> entry :
        getRegistrationsOrderedByRunLevel(PreDestroy.class, true).entrySet()) {
      for (Reference ref : entry.getValue()) {
        if (isRefActive(ref)) {
          assert PreDestroy.class.isInstance(ref);
          PreDestroy.class.cast(ref).preDestroy();
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void closeAll() {
    HashSet<Object> processed = new HashSet<>();
    for (Map.Entry<String, List<Registration>> entry : servicesByTypeAndName.entrySet()) {
      for (Registration instance : entry.getValue()) {
        if (Closeable.class.isInstance(instance) && !processed.contains(instance)) {
          try {
            Closeable.class.cast(instance).close();
          } catch (IOException e) {
            LAZY.LOG.failedToCloseThrown(e);
            LAZY.LOG.failedToClose(instance, e);
          }
          processed.add(instance);
        }
      }
    }
    this.readOnly = false;
  }

  /**
   * Empty override, so no contract is rejected here.
   */
  @Override
  protected void assertIsSupported(boolean registration, String contract) {
  }

  @Override
  public Reference<?> register(Object service) {
    Reference<?> ref = super.register(service);
    if (null != alreadyLookedUp && getServiceInfo(ref).isActive()) {
      alreadyLookedUp.add((Registration) ref);
    }
    if (service instanceof Services) {
      synchronized (this) {
        if (null == unify) {
          unify = createUnity(lookup(Services.class));
        } else {
          unify.add(ref);
        }
      }
    }
    return ref;
  }

  @Override
  protected void aboutToRegister(Registration<?> ref, Object serviceOrClass, Set<String> contracts) {
    if (isReady() && null != contracts && (contracts.contains(ServiceInterceptor.class.getName())
          || contracts.contains(ServiceDecorator.class.getName())
          || contracts.contains(ServiceValidator.class.getName())
          || contracts.contains(ServiceConnector.class.getName())
          || contracts.contains(ServiceListener.class.getName()))
        && !servicesByTypeAndNameContainsValue(ref)) {
      throw new UnsupportedOperationException(ServiceProvider.class.getSimpleName()
          + " not supported on latent registrations: " + serviceOrClass);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void register(Registration<?> ref, String serviceName, String contract, Set<String> qualifiers) {
    super.register(ref, serviceName, contract, qualifiers);
  }

  /**
   * Not expected, so a missing ContextService returns null instead of throwing.
   */
  protected ContextService getContextService() {
    Reference<ContextService> ref = lookupFirst(ContextService.class, false);
    return null == ref ? null : ref.get();
  }

  /**
   * Only the list stored under the registration's type name is searched, using List.contains.
   */
  protected boolean servicesByTypeAndNameContainsValue(Registration<?> ref) {
    List<Registration> subList = servicesByTypeAndName.get(ref.getType().getName());
    return null == subList ? false : subList.contains(ref);
  }

  @Override
  public Registration<?> optionallyReplaceRegistration(Registration<?> origRef, Registration<?> ref) {
    final boolean isRefActive = isRefActive(ref);
    final boolean isOrigRefActive = isRefActive(origRef);
    if (isRefActive && isOrigRefActive && ref.getType() != origRef.getType()) {
      return ref;
    }
    if (!isRefActive && null != origRef.getType()) {
      if (!isRefActive && null != origRef) {
        ref = origRef;
      }
    } else {
      PrivateRegistration<?> origRefPriv = PrivateRegistration.class.cast(origRef);
      if (ExternalizedDynamicService.class.isInstance(origRefPriv)) {
        PrivateRegistration<?> refPriv = PrivateRegistration.class.cast(ref);
        // Compares by identity the instance the original holds with the instance of the new
        // registration.
        if (origRefPriv.softGet() != (ref.get())) {
          //
          // This means we have two copies of this service in the map.
          // first fix the registration that exists
          //
          origRefPriv.replaceWith(ref);
          //
          // then fix the first element of the list of multi-value entry
          //
          String k = toKey(ref.getType().getName(), nameOf(refPriv), refPriv.qualifiers);
          // Uses the key built from type, name and qualifiers; the first value there may be a
          // different registration object from origRefPriv.
          PrivateRegistration<?> first = (PrivateRegistration<?>) servicesByTypeAndName.getFirstValue(k);
          if (null != first && origRefPriv != first) {
            first.replaceWith(ref);
          }
        } else {
          ref = origRef;
        }
      }
    }
    return ref;
  }

  @Override
  protected Registration<?> postRegistrationInitialization(Object serviceOrClass, Registration<Object> origRef,
                                                           Registration<?> ref, boolean weOwnManagement) {
    PrivateRegistration<?> op2 = PrivateRegistration.class.cast(ref);
    boolean postProcessed = (weOwnManagement
        && null != op2.softGet()
        && null != origRef
        && origRef.getType() == ref.getType());
    if (allowActivation
        && getServiceInfo(ref).getContracts().contains(Startup.class.getName())
        && !Environment.getInstance().isToolMode()) {
      //
      // Services which have the Startup marker will be activated as they are registered.
      //
      ref.get();
      postProcessed = true;
    }
    if (isRefActive(ref) && !Proxy.isProxyClass(ref.getType())) {
      if (allowActivation) {
        final Injector injector = getInjector();
        if (null != injector) {
          injector.inject(ref, serviceOrClass);
        }
      }
      //
      // If we were activated earlier, then post constructing was already done
      //
      if (!postProcessed && allowActivation) {
        long pcStart = System.currentTimeMillis();
        ((PostConstruct) ref).postConstruct();
        long pcEnd = System.currentTimeMillis();
        com.priraro.common.TimeCheck.recordElapsed(serviceOrClass, ".postConstruct", pcEnd - pcStart);
        AbstractServices.LAZY.LOG.postConstructStats(serviceOrClass, pcEnd - pcStart);
      }
      // Applies only inside the active, non-proxy branch; other registrations return the new ref
      // unchanged.
      ref = (null == origRef ? ref : origRef);
    }
    return ref;
  }

  @SuppressWarnings("unchecked")
  public <T> List<Reference<T>> lookup(Class<T> type) {
    assertIsInitialized();
    assertIsSupported(false, type);
    return internalLookup(type, false);
  }

  /**
   * Deferred registrations for the type are handled first. Results from the Unify path are not
   * recorded.
   */
  public <T> List<Reference<T>> internalLookup(Class<T> type, boolean quiet) {
    doDeferredRegistration(type, true);
    if (null == unify) {
      List<Reference<T>> result = super.lookup(type);
      if (!quiet && null != alreadyLookedUp && null != result) {
        for (Reference<T> ref : result) {
          if (ref instanceof Registration) {
            alreadyLookedUp.add((Registration) ref);
          }
        }
      }
      return result;
    }
    return unify.lookup(type);
  }

  /**
   * Initialization is asserted only when the service is expected. The first lookup of an active
   * instance runs its postConstruct if no pass has done so. The instance is added to the set
   * before the call, so a lookup of the same service during postConstruct does not run it again.
   */
  public <T> Reference<T> lookupFirst(Class<T> type, boolean expected) {
    if (expected) {
      assertIsInitialized();
    }
    assertIsSupported(false, type);
    doDeferredRegistration(type, expected);
    if (null == unify) {
      Reference<T> result = super.lookupFirst(type, expected);
      if (null != result) {
        boolean isPrivateReg = result instanceof PrivateRegistration;
        if (null != alreadyLookedUp && isPrivateReg) {
          alreadyLookedUp.add((Registration) result);
        }
        if (null != alreadyProcessedPostConstructs && isPrivateReg) {
          ServiceInfo si = getServiceInfo(result);
          Object instance;
          if (si.isActive()
              && !alreadyProcessedPostConstructs.contains(instance = result.get())) {
            alreadyProcessedPostConstructs.add(instance);
            if (result instanceof PostConstruct) {
              long pcStart = System.currentTimeMillis();
              PostConstruct.class.cast(result).postConstruct();
              long pcEnd = System.currentTimeMillis();
              AbstractServices.LAZY.LOG.postConstructStats(result, pcEnd - pcStart);
              com.priraro.common.TimeCheck.recordElapsed(result, ".postConstruct", pcEnd - pcStart);
            }
          }
        }
      }
      return result;
    }
    return (Reference<T>) unify.lookupFirst(type, expected);
  }

  /**
   * Nothing is recorded here, unlike the Reference-returning overloads.
   */
  public <T> T lookupFirst(Class<T> type) {
    if (null == unify) {
      return (T) super.lookupFirst(type);
    }
    return (T) unify.lookupFirst(type);
  }

  /**
   * Named lookups record Registration results while no Unify exists.
   */
  public <T> Reference<T> lookup(Class<T> type, String name, boolean expected) {
    if (null == unify) {
      Reference<T> result = super.lookup(type, name, expected);
      if (null != alreadyLookedUp && null != result && result instanceof Registration) {
        alreadyLookedUp.add((Registration) result);
      }
      return result;
    }
    return unify.lookup(type, name, expected);
  }

  public <T> T lookup(Class<T> type, String name) {
    if (null == unify) {
      return super.lookup(type, name);
    }
    return unify.lookup(type, name);
  }

  /**
   * Qualified single lookup; it records the same way as the named overload.
   */
  public <T> Reference<T> lookup(Type type, Set<String> qualifiers, String name, boolean expected) {
    if (null == unify) {
      Reference<T> result = super.lookup(type, qualifiers, name, expected);
      if (null != alreadyLookedUp && null != result && result instanceof Registration) {
        alreadyLookedUp.add((Registration) result);
      }
      return result;
    }
    return unify.lookup(type, qualifiers, name, expected);
  }


  /**
   * Records each Registration in the result list, as internalLookup does.
   */
  public <T> List<Reference<T>> lookup(Type type, final Set<String> qualifiers, String name) {
    if (null == unify) {
      List<Reference<T>> result = super.lookup(type, qualifiers, name);
      if (null != alreadyLookedUp && null != result) {
        for (Reference<T> ref : result) {
          if (ref instanceof Registration) {
            alreadyLookedUp.add((Registration) ref);
          }
        }
      }
      return result;
    }
    return unify.lookup(type, qualifiers, name);
  }

  public <T> T lookupFirst(Type type, Set<String> qualifiers, String name) {
    if (null == unify) {
      return (T) super.lookupFirst(type, qualifiers, name);
    }
    return (T) unify.lookupFirst(type, qualifiers, name);
  }

  /**
   * A single registry needs no federation, so null keeps the plain lookup paths in use.
   */
  private Unify createUnity(List<Reference<Services>> services) {
    assert services.size() > 0;
    return services.size() > 1 ? new Unify(services) : null;
  }

  /**
   * Federates lookups over the registered Services in registration order; the LinkedHashSet drops
   * duplicate references. When an entry is this registry or a NanoServices, the superclass method
   * is called directly, because this registry's own lookups would send the call back into Unify
   * without end.
   */
  private class Unify implements Services {

    private final Set<Reference<Services>> services;

    private Unify(List<Reference<Services>> list) {
      services = new LinkedHashSet<>(list);
    }

    public void add(Reference<?> service) {
      assert null != service;
      services.add((Reference) service);
    }

    /**
     * Concatenates every registry's list. An unmodifiable list is returned when at least one
     * registry answered, and the shared empty list when none did.
     */
    @Override
    public <T> List<Reference<T>> lookup(Class<T> type) {
      ArrayList<Reference<T>> result = null;
      for (Reference<Services> instance : services) {
        Services s = instance.get();
        if (null != s) {
          List<Reference<T>> list = (s == CoreServices.this || NanoServices.class.isInstance(s))
              ? ((List) CoreServices.super.lookup(type)) : s.lookup(type);
          if (null != list) {
            if (null == result) {
              result = new ArrayList<>();
            }
            result.addAll(list);
          }
        }
      }
      return null == result ? Collections.<Reference<T>>emptyList() : Collections.unmodifiableList(result);
    }

    /**
     * The first non-null result wins. expected is passed only to the last registry, so earlier
     * ones return null instead of throwing. With three registries, the flags are false, false,
     * expected.
     */
    @Override
    public <T> Reference<T> lookupFirst(Class<T> type, boolean expected) {
      for (Iterator<Reference<Services>> iter = services.iterator(); iter.hasNext(); ) {
        Services instance = iter.next().get();
        if (null != instance) {
          Reference<T> result = instance == CoreServices.this || NanoServices.class.isInstance(instance)
              ? (CoreServices.super.lookupFirst(type, expected && !iter.hasNext()))
              : instance.lookupFirst(type, expected && !iter.hasNext());
          if (null != result) {
            return result;
          }
        }
      }
      // Also reached when the last reference yields no registry, because no registry has then
      // thrown.
      if (expected) {
        throw new PlatformRuntimeException(type + " was expected to be found");
      }
      return null;
    }

    @Override
    public <T> T lookupFirst(Class<T> type) {
      // The expected lookup throws when nothing is found, so get() is never called on null.
      return (T) lookupFirst(type, true).get();
    }

    @Override
    public <T> Reference<T> lookup(Class<T> type, String name, boolean expected) {
      for (Iterator<Reference<Services>> iter = services.iterator(); iter.hasNext(); ) {
        Services instance = iter.next().get();
        if (null != instance) {
          Reference<T> result = instance == CoreServices.this || NanoServices.class.isInstance(instance)
              ? CoreServices.super.lookup(type, name, expected && !iter.hasNext())
              : instance.lookup(type, name, expected && !iter.hasNext());
          if (null != result) {
            return result;
          }
        }
      }
      if (expected) {
        String key = AbstractServices.toKey(type.getName(), name, null);
        throw new PlatformRuntimeException(key + " was expected to be found");
      }
      return null;
    }

    @Override
    public <T> T lookup(Class<T> type, String name) {
      return (T) lookup(type, name, true).get();
    }

    /**
     * The class is loaded with Class.forName. A missing class or any lookup failure surfaces as a
     * PlatformRuntimeException.
     */
    @Override
    public Object lookup(String typeName, String name) {
      try {
        Class<?> c = Class.forName(typeName);
        return lookup(c, name);
      } catch (Exception e) {
        throw new PlatformRuntimeException(e);
      }
    }

    /**
     * Same first-wins rule as lookupFirst, with expected passed only to the last registry.
     */
    @Override
    public <T> Reference<T> lookup(Type type, Set<String> qualifiers, String name, boolean expected) {
      for (Iterator<Reference<Services>> iter = services.iterator(); iter.hasNext(); ) {
        Services instance = iter.next().get();
        if (null != instance) {
          Reference<T> result = instance == CoreServices.this || NanoServices.class.isInstance(instance)
              ? CoreServices.super.lookup(type, qualifiers, name, expected && !iter.hasNext())
              : instance.lookup(type, qualifiers, name, expected && !iter.hasNext());
          if (null != result) {
            return result;
          }
        }
      }
      if (expected) {
        String key = AbstractServices.toKey(type.toString(), name, qualifiers);
        throw new PlatformRuntimeException(key + " was expected to be found");
      }
      return null;
    }

    @Override
    public <T> T lookupFirst(Type type, Set<String> qualifiers, String name) {
      return (T) lookup(type, qualifiers, name, true).get();
    }

    /**
     * Qualified list lookup, merged the same way as lookup(Class).
     */
    @Override
    public <T> List<Reference<T>> lookup(Type type, Set<String> qualifiers, String name) {
      ArrayList<Reference<T>> result = null;
      for (Reference<Services> instance : services) {
        Services s = instance.get();
        if (null != s) {
          List<Reference<T>> list = (s == CoreServices.this || s instanceof NanoServices)
              ? ((List) CoreServices.super.lookup(type, qualifiers, name)) : s.lookup(type, qualifiers, name);
          if (null != list) {
            if (null == result) {
              result = new ArrayList<>();
            }
            result.addAll(list);
          }
        }
      }
      return null == result ? Collections.<Reference<T>>emptyList() : Collections.unmodifiableList(result);
    }

    /**
     * Resolution with aliases is merged across registries the same way.
     */
    @Override
    public <T> List<Reference<T>> lookupAndResolve(Type type, Set<String> qualifiers, String name, List<String> aliases) {
      ArrayList<Reference<T>> result = null;
      for (Reference<Services> instance : services) {
        Services s = instance.get();
        if (null != s) {
          List<Reference<T>> list = (s == CoreServices.this || s instanceof NanoServices)
              ? ((List) CoreServices.super.lookupAndResolve(type, qualifiers, name, aliases))
              : s.lookupAndResolve(type, qualifiers, name, aliases);
          if (null != list) {
            if (null == result) {
              result = new ArrayList<>();
            }
            result.addAll(list);
          }
        }
      }
      return null == result ? Collections.<Reference<T>>emptyList() : Collections.unmodifiableList(result);
    }

    @Override
    public Injector getInjector() {
      return CoreServices.this.getInjector();
    }

    /**
     * Returns the first ServiceInfo that reports it exists, and NOSI when no registry knows the
     * reference.
     */
    @Override
    public ServiceInfo getServiceInfo(Provider<?> ref) {
      for (Reference<Services> instance : services) {
        Services s = instance.get();
        if (null != s) {
          ServiceInfo si = s.getServiceInfo(ref);
          if (si.exists()) {
            return si;
          }
        }
      }
      return CoreServices.NOSI;
    }

    @Override
    public ServiceLookupException wasExpectedToBeFound(String typeName,
                                                       java.util.Set<String> qualifiers,
                                                       String name,
                                                       java.util.List<com.priraro.core.api.ServiceLookup> lookups,
                                                       Throwable topCause) {
      return CoreServices.this.wasExpectedToBeFound(typeName, qualifiers, name, lookups, topCause);
    }
  }

}
