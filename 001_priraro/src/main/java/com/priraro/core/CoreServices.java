/*
 * Runs a service registry on top of its superclass and adds locking, lifecycle phases and optional
 * multi-registry lookup. A caller takes a lock key with lock(), and every later setReady or unlock
 * call must pass that same object. setReady(lock, false) creates the tracking sets and listener
 * list that handleInjection, postConstructAll, lookupFirst and register use to skip instances
 * already handled, and setReady(lock, true) turns on activation. Lookups go straight to the
 * superclass until a second Services instance is registered. From then on they go through the
 * inner Unify, which asks each registry in turn. Teardown goes through preDestroyAll and then
 * closeAll, and reset restores the registrations from the map given to the constructor.
 */
package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Event;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceLookup;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesListener;
import com.priraro.core.api.Startup;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.spi.ServiceConnector;
import com.priraro.spi.ServiceDecorator;
import com.priraro.spi.ServiceInterceptor;
import com.priraro.spi.ServiceListener;
import com.priraro.spi.ServiceProvider;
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

@SuppressWarnings("unchecked")
public class CoreServices extends PicoServices implements Preferences {
  /**
   * LOG is set when the nested class is first used, so the log messages are obtained only when
   * something is first logged.
   */
  static class LAZY {

    protected static NanoLogMessages LOG =
        PlatformLogMessages.get(NanoLogMessages.class);
  }

  @Override
  public boolean setDefaultPreferences(Preferences opts) {
    if (null != key) {
      assertLock(null);
    }
    assert null == this.opts;
    this.opts = opts;
    return true;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public void setServiceMeshTemplates(Map<Class<?>, MVMap<Class<?>, Object>> apiToSpi) {
    assert null == this.apiToSpi;
    this.apiToSpi = (Map) apiToSpi;
    meshedApiSet = new HashSet<>();
    for (Class<?> c : apiToSpi.keySet()) {
      meshedApiSet.add(c.getName());
    }
  }

  @Override
  public synchronized Object lock() {
    if (null != key) {
      throw new IllegalStateException("services are locked: " + this);
    }
    return key = new Object();
  }

  @Override
  public Object lock(Object lock, Preferences opts) {
    // Uses a key supplied by the caller and installs its preferences at the same time. Null is
    // rejected because a null key is what marks the registry as unlocked.
    if (null != key) {
      throw new IllegalStateException("services are locked: " + this);
    }
    if (null == lock) {
      throw new IllegalArgumentException();
    }
    assert this != opts;
    this.opts = opts;
    key = lock;
    return lock;
  }

  @Override
  public synchronized void unlock(Object lock) {
    assertLock(lock);
    key = null;
    opts = null;
    readOnly = false;
  }

  /**
   * The check is by identity: only the exact object returned from lock passes. Null never passes,
   * so while unlocked every caller fails.
   */
  protected void assertLock(Object lock) {
    if (null != lock && lock == key) {
      return;
    }
    throw new IllegalStateException("invalid lock provided: " + this);
  }

  @Override
  public synchronized void setReady(Object lock, boolean running) {
    assertLock(lock);
    this.running = running;
    if (running) {
      // If no preferences were supplied, the first registered Preferences service is used. The
      // lookup is not expected, so when none exists opts simply stays null.
      if (null == this.opts) {
        Reference<Preferences> opts = lookupFirst(Preferences.class, false);
        if (null != opts) {
          this.opts = opts.get();
        }
      }
      allowActivation = true;
    } else {
      allowActivation = false;
      // The synchronized LinkedHashSet keeps insertion order and lets several threads add at once.
      // Membership is by equals, so an instance counts once no matter how many contracts it has.
      alreadyProcessedInjections = Collections
          .synchronizedSet(new LinkedHashSet<>());
      alreadyProcessedPostConstructs = Collections
          .synchronizedSet(new LinkedHashSet<>());
      alreadyLookedUp = Collections.synchronizedSet(new LinkedHashSet<>());
      // Listeners are read once, here. Passing false for quiet records them in the alreadyLookedUp
      // set that was just created.
      listeners = internalLookup(ServicesListener.class, false);
      apiToSpi = null;
      meshedApiSet = null;
    }
  }

  @Override
  protected <T> T _initialize(T service) {
    super._initialize(service);
    if (isReady() && PostStarted.class.isInstance(service)) {
      long st = System.currentTimeMillis();
      PostStarted.class.cast(service).postStarted();
      TimeCheck
          .recordElapsed("postStarted." + service, System.currentTimeMillis() - st);
    }
    return service;
  }

  @Override
  public boolean isReady() {
    return null != key && running;
  }

  @Override
  public void reset() {
    assertNotReadOnly();
    typesLoaded.clear();
    allowActivation = false;
    alreadyProcessedInjections = null;
    alreadyProcessedPostConstructs = null;
    alreadyLookedUp = null;
    unify = null;
    listeners = null;
    running = false;
    // A registry built without a map is emptied; otherwise a new MVMap is built from the
    // constructor's map.
    if (null != origMap) {
      servicesByTypeAndName = new MVMap(origMap);
    } else {
      servicesByTypeAndName.clear();
    }
  }

  @Override
  public void registerFullSelf() {
    super.registerFullSelf();
  }

  @Override
  public void handleInjection() {
    long st = System.currentTimeMillis();
    Injector injector = getInjector();
    for (Iterator iter = servicesByTypeAndName.keySet().iterator(); iter.hasNext();) {
      String mangledContract = (String) iter.next();
      List<Registration> serviceRefs = servicesByTypeAndName.get(mangledContract);
      for (Iterator iterator = serviceRefs.iterator(); iterator.hasNext();) {
        Registration ref = (Registration) iterator.next();
        if (isRefActive(ref)) {
          // The cast requires every stored registration to be a PrivateRegistration. internalGet
          // supplies the instance that is handed to the injector.
          Object instance = PrivateRegistration.class.cast(ref).internalGet();
          if (instance instanceof Provider) {
            if (alreadyProcessedInjections.add(instance)) {
              injector.inject(ref, instance);
            }
          }
        }
      }
    }
    for (Iterator iter = servicesByTypeAndName.keySet().iterator(); iter.hasNext();) {
      String mangledContract = (String) iter.next();
      List<Registration> serviceRefs = servicesByTypeAndName.get(mangledContract);
      for (Iterator iterator = serviceRefs.iterator(); iterator.hasNext();) {
        Registration ref = (Registration) iterator.next();
        if (isRefActive(ref)) {
          Object instance = PrivateRegistration.class.cast(ref).internalGet();
          if (alreadyProcessedInjections.add(instance)) {
            injector.inject(ref, instance);
          }
        }
      }
    }
    TimeCheck.recordElapsed("CoreServices.handleInjection",
        System.currentTimeMillis() - st);
  }

  @Override
  public void postConstructAll() {
    LAZY.LOG.postConstructingInitialServices();
    for (final Map.Entry<Integer, ? extends List<Registration>> entry : getRegistrationsOrderedByRunLevel(
        PostConstruct.class, false).entrySet()) {
      for (Reference ref : entry.getValue()) {
        assert PostConstruct.class.isInstance(ref);
        assert isRefActive(ref);
        // The set is keyed on the service instance. An instance already post-constructed through
        // lookupFirst, or registered under several contracts, is skipped here.
        Object instance = ref.get();
        if (alreadyProcessedPostConstructs.add(instance)) {
          long st = System.currentTimeMillis();
          // The postConstruct call goes to the registration object, which the run-level query
          // guarantees implements PostConstruct.
          PostConstruct.class.cast(ref).postConstruct();
          long et = System.currentTimeMillis();
          AbstractServices.LAZY.LOG.postConstructStats(ref, et - st);
          TimeCheck.recordElapsed(ref + ".postConstruct", et - st);
        }
      }
    }
  }

  @Override
  public void replace(Object key, Reference<?> replaced, Object replacement) {
    assert PrivateRegistration.class.isAssignableFrom(replaced.getClass());
    boolean success = PrivateRegistration.class.cast(replaced).replaceWith(replacement);
    assert success;
  }

  @Override
  public boolean alreadyLookedUp(Reference<?> ref) {
    // Returns false whenever tracking is off, that is after reset and before setReady(lock,
    // false).
    return null == alreadyLookedUp ? false : alreadyLookedUp.contains(ref);
  }

  @Override
  protected void internalReleaseRegistrationRef(Reference<?> ref) {
    // Class.cast returns null for a null argument, so a null reference skips the release entirely.
    PrivateRegistration<?> as = PrivateRegistration.class.cast(ref);
    if (null != as) {
      checkActiveDynamicBeforeRelease(ref);
      as.release();
    }
  }

  @Override
  protected void adding(Registration<?> ref) {
    notify(Event.ADDING, ref);
  }

  @Override
  protected void added(Registration<?> ref) {
    notify(Event.ADDED, ref);
  }

  @Override
  protected void optionallyRemoveRegistrationRef(Reference<?> ref) {
    // nop
  }

  @Override
  protected void warnUnableToReplaceNonDynamicService(Object softGet, Object other) {
    LAZY.LOG.unableToReplaceNonDynamicService(softGet, other);
  }

  @Override
  protected void postStarted(Object t) {
    if (running && PostStarted.class.isInstance(t)) {
      long st = System.currentTimeMillis();
      PostStarted.class.cast(t).postStarted();
      TimeCheck.recordElapsed("postStarted." + t, System.currentTimeMillis() - st);
    }
  }

  @Override
  protected void preDestroy(Object obj) {
    try {
      super.preDestroy(obj);
    } catch (Exception e) {
      LAZY.LOG.problemPreDestroying(obj, e);
    }
  }

  @Override
  protected void close(Object obj) {
    try {
      super.close(obj);
    } catch (Exception e) {
      LAZY.LOG.problemClosing(obj, e);
    }
  }

  @Override
  public <T> T simpleActivate(Class<T> clazz) {
    Constructor<?> ctor = null;
    try {
      ctor = clazz.getDeclaredConstructor((Class[]) null);
    } catch (Exception e) {
      Injector injector = getInjector();
      T service = injector.inject(null, null, clazz);
      if (null == service) {
        throw new PlatformRuntimeException("unable to activate: " + clazz, e);
      }
      return service;
    }
    try {
      // setAccessible lets non-public no-argument constructors run. Any instantiation failure is
      // wrapped in PlatformRuntimeException.
      ctor.setAccessible(true);
      T t = (T) ctor.newInstance((Object[]) null);
      return t;
    } catch (Exception e) {
      throw new PlatformRuntimeException(e);
    }
  }

  protected CoreServices() {
    this(null, null);
  }

  protected CoreServices(Services parent) {
    this(null, parent);
  }

  /**
   * The map is kept in origMap so reset can rebuild the registrations from it.
   */
  public CoreServices(MVMap<String, Registration> map, Services parent) {
    super(map, parent);
    origMap = map;
  }

  @Override
  public void assertIsInitialized() {
    if (null == opts) {
      super.assertIsInitialized();
      if (!isReadOnly()) {
        throw new IllegalStateException();
      }
    } else {
      opts.assertIsInitialized();
    }
  }

  @Override
  public boolean shouldEnforceNonOptionals() {
    // Defaults to enforcing required lookups when no preferences are installed.
    if (null == opts) {
      return true;
    }
    return opts.shouldEnforceNonOptionals();
  }

  @Override
  public void notify(Event evt, Reference<?> target) {
    // The target's type is checked so that registering a ServicesListener is not reported to
    // listeners. A null target is still delivered, and listener references whose get returns null
    // are skipped.
    if (null != listeners) {
      if (null == target || !ServicesListener.class.isAssignableFrom(target.getType())) {
        for (Reference<ServicesListener> slr : listeners) {
          ServicesListener l = slr.get();
          if (null != l) {
            l.onEvent(evt, target, this);
          }
        }
      }
    }
  }

  /**
   * Returns only active registrations that implement both PostConstruct and the requested class.
   * They are grouped by run level, negated when descending, and the TreeMap sorts the groups
   * ascending by key. The processed set keeps a registration that appears under several contracts
   * from being added twice.
   */
  private Map<Integer, ? extends List<Registration>> getRegistrationsOrderedByRunLevel(
      Class<?> clazz, boolean ascending) {
    TreeMap<Integer, ArrayList<Registration>> orderedRegistrations =
        new TreeMap<>();
    HashSet<Registration> processed = new HashSet<>();
    for (Map.Entry<String, List<Registration>> entry : servicesByTypeAndName
        .entrySet()) {
      for (Registration reg : entry.getValue()) {
        if (reg instanceof PostConstruct && isRefActive(reg) && clazz.isInstance(reg)) {
          int runLevel = ascending ? reg.getRunLevel() : -reg.getRunLevel();
          ArrayList<Registration> registrations = orderedRegistrations
              .get(runLevel);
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

  @Override
  public void preDestroyAll() {
    for (final Map.Entry<Integer, ? extends List<Registration>> entry : getRegistrationsOrderedByRunLevel(
        PreDestroy.class, true).entrySet()) {
      for (Reference ref : entry.getValue()) {
        if (isRefActive(ref)) {
          assert PreDestroy.class.isInstance(ref);
          PreDestroy.class.cast(ref).preDestroy();
        }
      }
    }
  }

  @Override
  public void closeAll() {
    HashSet<Object> processed = new HashSet<>();
    for (Map.Entry<String, List<Registration>> entry : servicesByTypeAndName
        .entrySet()) {
      for (Registration instance : entry.getValue()) {
        if (Closeable.class.isInstance(instance)
            && (!processed.contains(instance))) {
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
    readOnly = false;
  }

  @Override
  protected void assertIsSupported(boolean registration, String contract) {
    // nop
  }

  @Override
  public Reference<?> register(Object service) {
    Reference<?> ref = super.register(service);
    // Active registrations are recorded as already looked up, so alreadyLookedUp reports true for
    // them.
    if (null != alreadyLookedUp) {
      if (getServiceInfo(ref).isActive()) {
        alreadyLookedUp.add(ref);
      }
    }
    if (Services.class.isInstance(service)) {
      // Synchronizing on this keeps two concurrent Services registrations from both building a
      // Unify.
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
  protected void aboutToRegister(Registration<?> ref, Object serviceOrClass,
      Set<String> contracts) {
    if (isReady() && null != contracts) {
      if (contracts.contains(ServiceInterceptor.class.getName())
          || contracts.contains(ServiceDecorator.class.getName())
          || contracts.contains(ServiceValidator.class.getName())
          || contracts.contains(ServiceConnector.class.getName())
          || contracts.contains(ServiceListener.class.getName())) {
        if (!servicesByTypeAndNameContainsValue(ref)) {
          throw new UnsupportedOperationException(ServiceProvider.class
              .getSimpleName() + " not supported on latent registrations: " + serviceOrClass);
        }
      }
    }
  }

  @Override
  protected void register(Registration<?> ref, String serviceName, String contract,
      Set<String> qualifiers) {
    super.register(ref, serviceName, contract, qualifiers);
  }

  protected ContextService getContextService() {
    // Returns null when no ContextService is registered; the lookup is not expected, so a missing
    // service is not an error.
    Reference<ContextService> ref = lookupFirst(ContextService.class, false);
    return null == ref ? null : ref.get();
  }

  protected boolean servicesByTypeAndNameContainsValue(Registration<?> ref) {
    // The registration is looked up by its type's class name, and the match within that list uses
    // contains.
    List<Registration> subList = servicesByTypeAndName.get(ref.getType().getName());
    return null == subList ? false : subList.contains(ref);
  }

  @Override
  public Registration<?> optionallyReplaceRegistration(Registration<?> origRef,
      Registration<?> ref) {
    boolean isRefActive = isRefActive(ref);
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
        // softGet reads the original's current instance, while ref.get() returns the new
        // registration's instance. If they are the same object, no redirection happens and the
        // original is returned.
        if (origRefPriv.softGet() != ref.get()) {
          origRefPriv.replaceWith(ref);
          String k = toKey(ref.getType().getName(), nameOf(refPriv), refPriv.qualifiers);
          PrivateRegistration<?> first = PrivateRegistration.class.cast(servicesByTypeAndName
              .getFirstValue(k));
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
  protected Registration<?> postRegistrationInitialization(Object serviceOrClass,
      Registration<Object> origRef, Registration<?> ref, boolean weOwnManagement) {
    PrivateRegistration<?> privateRef = PrivateRegistration.class.cast(ref);
    boolean postProcessed = weOwnManagement && null != privateRef.softGet()
        && null != origRef && origRef.getType() == ref.getType();
    if (allowActivation && getServiceInfo(ref).getContracts().contains(Startup.class.getName())) {
      ref.get();
      postProcessed = true;
    }
    // Proxy classes get neither injection nor postConstruct. Both steps also require
    // allowActivation, which only setReady(lock, true) sets.
    if (isRefActive(ref) && !Proxy.isProxyClass(ref.getType())) {
      if (allowActivation) {
        Injector injector = getInjector();
        if (null != injector) {
          injector.inject(ref, serviceOrClass);
        }
      }
      if (!postProcessed && allowActivation) {
        long pcStart = System.currentTimeMillis();
        PostConstruct.class.cast(ref).postConstruct();
        long pcEnd = System.currentTimeMillis();
        TimeCheck.recordElapsed(serviceOrClass + ".postConstruct", pcEnd - pcStart);
        AbstractServices.LAZY.LOG.postConstructStats(serviceOrClass, pcEnd - pcStart);
      }
      // When an original exists, it is returned for active registrations so callers keep working
      // with it.
      ref = null == origRef ? ref : origRef;
    }
    return ref;
  }

  @Override
  public <T> List<Reference<T>> lookup(Class<T> type) {
    assertIsInitialized();
    assertIsSupported(false, type);
    return internalLookup(type, false);
  }

  @Override
  public <T> List<Reference<T>> internalLookup(Class<T> type, boolean quiet) {
    doDeferredRegistration(type, true);
    if (null == unify) {
      List<Reference<T>> result = super.lookup(type);
      if (!quiet && null != alreadyLookedUp && null != result) {
        alreadyLookedUp.addAll(result);
      }
      return result;
    }
    return unify.lookup(type);
  }

  @Override
  public <T> Reference<T> lookupFirst(Class<T> type, boolean expected) {
    // Initialization is asserted only for expected lookups, so optional lookups can run during
    // startup.
    if (expected) {
      assertIsInitialized();
    }
    assertIsSupported(false, type);
    doDeferredRegistration(type, expected);
    if (null == unify) {
      Reference<T> result = super.lookupFirst(type, expected);
      if (null != result) {
        final boolean isPrivateReg = result instanceof PrivateRegistration;
        if (null != alreadyLookedUp && isPrivateReg) {
          alreadyLookedUp.add(result);
        }
        // An active instance found here is post-constructed on the spot and added to
        // alreadyProcessedPostConstructs. For example, a service looked up before postConstructAll
        // runs is initialized now, and postConstructAll later finds it in the set and skips it.
        if (null != alreadyProcessedPostConstructs && isPrivateReg) {
          ServiceInfo si = getServiceInfo(result);
          Object instance;
          if (si.isActive()) {
            if (!alreadyProcessedPostConstructs
                .contains(instance = result.get())) {
              alreadyProcessedPostConstructs.add(instance);
              if (result instanceof PostConstruct) {
                long pcStart = System.currentTimeMillis();
                PostConstruct.class.cast(result).postConstruct();
                long pcEnd = System.currentTimeMillis();
                AbstractServices.LAZY.LOG.postConstructStats(result,
                    pcEnd - pcStart);
                TimeCheck.recordElapsed(result + ".postConstruct", pcEnd
                    - pcStart);
              }
            }
          }
        }
      }
      return result;
    }
    return unify.lookupFirst(type, expected);
  }

  @Override
  public <T> T lookupFirst(Class<T> type) {
    if (null == unify) {
      return super.lookupFirst(type);
    }
    return unify.lookupFirst(type);
  }

  @Override
  public <T> Reference<T> lookup(Class<T> type, String name, boolean expected) {
    if (null == unify) {
      Reference<T> result = super.lookup(type, name, expected);
      if (null != alreadyLookedUp && null != result) {
        alreadyLookedUp.add(result);
      }
      return result;
    }
    return unify.lookup(type, name, expected);
  }

  @Override
  public <T> T lookup(Class<T> type, String name) {
    if (null == unify) {
      return super.lookup(type, name);
    }
    return unify.lookup(type, name);
  }

  @Override
  public <T> Reference<T> lookup(Type type, Set<String> qualifiers, String name,
      boolean expected) {
    if (null == unify) {
      Reference<T> result = super.lookup(type, qualifiers, name, expected);
      if (null != alreadyLookedUp && null != result) {
        alreadyLookedUp.add(result);
      }
      return result;
    }
    return unify.lookup(type, qualifiers, name, expected);
  }

  @Override
  public <T> List<Reference<T>> lookup(Type type, Set<String> qualifiers, String name) {
    if (null == unify) {
      List<Reference<T>> result = super.lookup(type, qualifiers, name);
      if (null != alreadyLookedUp && null != result) {
        alreadyLookedUp.addAll(result);
      }
      return result;
    }
    return unify.lookup(type, qualifiers, name);
  }

  @Override
  public <T> T lookupFirst(Type type, Set<String> qualifiers, String name) {
    if (null == unify) {
      return super.lookupFirst(type, qualifiers, name);
    }
    return (T) unify.lookupFirst(type, qualifiers, name);
  }

  /**
   * Returns null for a single registry, so lookups keep taking the direct superclass path.
   */
  private Unify createUnity(List<Reference<Services>> services) {
    assert services.size() > 0;
    return services.size() > 1 ? new Unify(services) : null;
  }

  /**
   * Queries registries in the order they were added, with duplicates dropped by the LinkedHashSet.
   * This registry, or a NanoServices instance, is answered through CoreServices.super so the call
   * does not re-enter Unify.
   */
  private class Unify implements Services {
    private final Set<Reference<Services>> services;

    private Unify(List<Reference<Services>> list) {
      services = new LinkedHashSet<>(list);
    }

    public void add(Reference<?> service) {
      assert null != service;
      services.add((Reference<Services>) service);
    }

    @Override
    public <T> List<Reference<T>> lookup(Class<T> type) {
      List<Reference<T>> result = null;
      for (Reference<Services> instance : services) {
        Services s = instance.get();
        if (null != s) {
          List<Reference<T>> list = s != CoreServices.this && !NanoServices.class.isInstance(s) ? s.lookup(type)
              : CoreServices.super.lookup(type);
          if (null != list) {
            if (null == result) {
              result = new ArrayList<>();
            }
            result.addAll(list);
          }
        }
      }
      return null == result ? Collections.<Reference<T>> emptyList()
          : Collections.unmodifiableList(result);
    }

    @Override
    public <T> Reference<T> lookupFirst(Class<T> type, boolean expected) {
      Reference<T> result;
      for (Iterator<Reference<Services>> iter = services.iterator(); iter.hasNext();) {
        Services instance = iter.next().get();
        if (null != instance) {
          result = instance != CoreServices.this && !NanoServices.class.isInstance(instance) ? instance
              .<T> lookupFirst(type, expected && !iter.hasNext())
              : CoreServices.super.<T> lookupFirst(type, expected && !iter.hasNext());
          if (null != result) {
            return result;
          }
        }
      }
      if (expected) {
        throw new PlatformRuntimeException(type + " was expected to be found");
      }
      return null;
    }

    @Override
    public <T> T lookupFirst(Class<T> type) {
      return lookupFirst(type, true).get();
    }

    @Override
    public <T> Reference<T> lookup(Class<T> type, String name, boolean expected) {
      Reference<T> result;
      for (Iterator<Reference<Services>> iter = services.iterator(); iter.hasNext();) {
        Services instance = iter.next().get();
        if (null != instance) {
          result = instance != CoreServices.this && !NanoServices.class.isInstance(instance) ? instance
              .lookup(type, name, expected && !iter.hasNext())
              : CoreServices.super.lookup(type, name, expected && !iter.hasNext());
          if (null != result) {
            return result;
          }
        }
      }
      if (expected) {
        @SuppressWarnings("null")
        String key = AbstractServices.toKey(type.getName(), name, null);
        throw new PlatformRuntimeException(key + " was expected to be found");
      }
      return null;
    }

    @Override
    public <T> T lookup(Class<T> type, String name) {
      return lookup(type, name, true).get();
    }

    @Override
    public Object lookup(String typeName, String name) {
      try {
        Class<?> c = Class.forName(typeName);
        return lookup(c, name);
      } catch (Exception e) {
        throw new PlatformRuntimeException(e);
      }
    }

    @Override
    public <T> Reference<T> lookup(Type type, Set<String> qualifiers,
        String name, boolean expected) {
      Reference<T> result;
      for (Iterator<Reference<Services>> iter = services.iterator(); iter.hasNext();) {
        Services instance = iter.next().get();
        if (null != instance) {
          result = instance != CoreServices.this && !NanoServices.class.isInstance(instance) ? instance
              .lookup(type, qualifiers, name, expected && !iter.hasNext())
              : CoreServices.super.lookup(type, qualifiers, name, expected
                  && !iter.hasNext());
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

    @Override
    public <T> List<Reference<T>> lookup(Type type, Set<String> qualifiers,
        String name) {
      List<Reference<T>> result = null;
      for (Reference<Services> instance : services) {
        Services s = instance.get();
        if (null != s) {
          List<Reference<T>> list = s != CoreServices.this && !NanoServices.class.isInstance(s) ? s.lookup(type,
              qualifiers, name)
              : CoreServices.super.lookup(type, qualifiers, name);
          if (null != list) {
            if (null == result) {
              result = new ArrayList<>();
            }
            result.addAll(list);
          }
        }
      }
      return null == result ? Collections.<Reference<T>> emptyList()
          : Collections.unmodifiableList(result);
    }

    @Override
    public Injector getInjector() {
      return CoreServices.this.getInjector();
    }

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
      return NOSI;
    }

    @Override
    public ServiceLookupException wasExpectedToBeFound(String typeName,
        Set<String> qualifiers, String name, List<ServiceLookup> lookups) {
      return CoreServices.this.wasExpectedToBeFound(typeName, qualifiers, name,
          lookups);
    }
  }

  /**
   * Null until setReady(lock, false) loads it, and reset nulls it; notify does nothing while it is
   * null.
   */
  protected List<Reference<ServicesListener>> listeners;
  /**
   * Stays null until at least two Services instances are registered.
   */
  private Unify unify;
  protected boolean running;
  /**
   * Gates Startup activation, injection and postConstruct in postRegistrationInitialization.
   */
  protected boolean allowActivation;
  /**
   * The identity-compared lock object; null means unlocked.
   */
  private Object key;
  private Preferences opts;
  /**
   * The map given at construction, used by reset to rebuild the registrations.
   */
  protected MVMap<String, Registration> origMap;
  protected Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi;
  /**
   * API class names taken from apiToSpi; setReady(lock, false) clears it together with apiToSpi.
   */
  protected Set<String> meshedApiSet;
}
