/*
 * Registers services by class or by instance and hands them out through lazily activating
 * registration references. Non-dynamic services get an ActivatableService: its first get runs
 * activate, which holds the registration's one-shot activating lock (waiting at most
 * MAX_ACTIVATE_TIME_MILLIS), injects the instance through the Injector, runs PostConstruct and
 * fires ACTIVATING and ACTIVATED events. Dynamic services are registered only as instances and
 * wrapped in ExternalizedDynamicService, which holds them strongly or weakly and lets replaceWith
 * swap them. The injection, post-construct and look-up sets are consulted only when non-null, and
 * this class never assigns them. Many control hooks here, such as notify, lock and replace, do
 * nothing.
 */
package com.priraro.core;

import com.priraro.common.DynamicIdentity;
import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.config.common.PicoProviderHelper;
import com.priraro.config.spi.SystemProvider;
import com.priraro.core.api.Event;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesEventPublisher;
import com.priraro.core.spi.ServicesControlTemplate;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Provider;

public class PicoServices extends AbstractServices implements ServicesControlTemplate, ServicesEventPublisher {

  /**
   * How long tryLock waits for a registration's activating lock before it logs a possible
   * deadlock, dumps every thread's stack and gives up.
   */
  protected final int MAX_ACTIVATE_TIME_MILLIS = 1000;

  /**
   * Names of types that doDeferredRegistration has already handled; because the set is
   * synchronized, add works as an atomic check-and-claim, so each name is processed at most once
   * even when several threads arrive together.
   */
  protected final Set<String> typesLoaded = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Objects already injected, objects already post-constructed, and references already announced
   * as activated. Every use checks for null first, so while a set is null the matching once-only
   * check is skipped and the work is redone on each call.
   */
  protected Set<Object> alreadyProcessedInjections;
  protected Set<Object> alreadyProcessedPostConstructs;
  protected Set<Reference<?>> alreadyLookedUp;

  /**
   * Root registry: no parent and a null map for the superclass.
   */
  public PicoServices() {
    super(null, (Services) null);
  }

  public PicoServices(Services parent) {
    super(null, parent);
  }

  public PicoServices(MVMap<String, Registration> map, Services parent) {
    super(map, parent);
  }

  /**
   * Wraps a registration in a Releaseable handle. Anything other than a PrivateRegistration is
   * rejected at once, but whether the registration is dynamic is only checked when release is
   * called, so a non-dynamic registration yields a handle whose release throws.
   */
  public Releaseable getRegisteredService(final Reference<?> ref) {
    if (!PrivateRegistration.class.isInstance(ref)) {
      throw new IllegalArgumentException();
    }
    final PrivateRegistration<?> reg = PrivateRegistration.class.cast(ref);
    return new Releaseable() {
      public void release() {
        if (!isRefDynamic(reg)) {
          throw new IllegalArgumentException("service not dynamic: " + reg);
        } else {
          reg.release();
        }
      }

      public String toString() {
        return reg.toString();
      }
    };
  }

  /**
   * Runs once per type name. SystemProvider types are obtained from env and registered as an
   * instance; for other types every class that env.serviceClassLoader finds for the name is
   * registered by class with that name as its contract. The first class found is registered
   * without checking typesLoaded (and its name is not added), later ones only if their name is
   * new. Dynamic classes are skipped with a log entry, because createRegistrationRef rejects
   * dynamic services given as a class.
   */
  @Override
  protected void doDeferredRegistration(Class<?> type, boolean expected) {
    String name = type.getName();
    if (typesLoaded.add(name)) {
      if (SystemProvider.class.isAssignableFrom(type)) {
        Object systemProvider = env.getSystemProvider(type, true);
        if (null != systemProvider) {
          register(systemProvider);
        }
      } else {
        Collection<Class<?>> types = env.serviceClassLoader(null, name);
        boolean first = true;
        for (Class<?> t : types) {
          if (first || typesLoaded.add(t.getName())) {
            if (isDynamic(t)) {
              LAZY.LOG.skippingRegistrationOfDynamicService(t);
            } else {
              register(t, Collections.singleton(name), null);
            }
          }
          first = false;
        }
      }
    }
  }

  /**
   * Picks the registration kind: a class with dynamic set throws, a class otherwise gives an
   * ActivatableService with no instance yet, an instance with dynamic set gives an
   * ExternalizedDynamicService, and any other instance gives an ActivatableService holding it.
   */
  @Override
  protected Registration<?> createRegistrationRef(Object serviceOrClass, String serviceName,
    List<String> aliases,
    Set<String> contracts, Set<String> qualifiers, boolean dynamic, int serviceRanking, int runLevel,
    boolean passManagement,
    Object providerConfig) {

    PrivateRegistration<?> ref;
    if (Class.class.isInstance(serviceOrClass)) {
      if (dynamic) {
        throw new IllegalArgumentException(
          "registration of dynamic services should occur by instance and not type");
      } else {
        ref = new ActivatableService<Object>(Class.class.cast(serviceOrClass), serviceName,
          aliases, contracts, qualifiers, serviceRanking, runLevel);
      }
    } else {
      if (dynamic) {
        ref = new ExternalizedDynamicService<Object>(serviceOrClass, serviceName, aliases,
          contracts, qualifiers, serviceRanking, runLevel, passManagement, providerConfig);
      } else {
        ref = new ActivatableService<Object>(serviceOrClass, serviceName, aliases, contracts,
          qualifiers, serviceRanking, runLevel, passManagement, providerConfig);
      }
    }
    return ref;
  }

  /**
   * After the superclass removes the registration, evicts the lookup cache entries keyed by its
   * type name, by its contract alone and by contract plus service name. Only the first contract
   * the contract set's iterator returns is used, and the removals are done under the map's own
   * lock because the cache is shared.
   */
  @Override
  protected void optionallyRemoveRegistrationRef(Reference<?> ref) {
    super.optionallyRemoveRegistrationRef(ref);
    ServiceInfo si = getServiceInfo(ref);
    String contract =
      (null != si.getContracts() && si.getContracts().size() > 0 ? si.getContracts().iterator()
        .next() : null);
    String name = si.getName();
    synchronized (servicesByTypeAndName) {
      servicesByTypeAndName.remove(toKey(si.getTypeName(), null, null));
      if (null != contract) {
        servicesByTypeAndName.remove(toKey(contract, null, null));
      }
      if (null != contract) {
        servicesByTypeAndName.remove(toKey(contract, name, null));
      }
    }
  }

  /**
   * Hook with an empty body; ActivatableService.replaceWith calls it when it refuses to swap a
   * held instance for a different object.
   */
  protected void warnUnableToReplaceNonDynamicService(Object softGet, Object other) {
  }

  /**
   * Overridable accessors that both registrations' equals methods go through to read names and
   * aliases; a null alias list is reported as empty.
   */
  protected String nameOf(PrivateRegistration<?> refPriv) {
    return refPriv.name;
  }

  protected List<String> nameAliasesOf(PrivateRegistration<?> refPriv) {
    return null == refPriv.nameAliases ? Collections.<String>emptyList() : refPriv.nameAliases;
  }

  /**
   * Null-safe copy: a null list becomes a new empty ArrayList.
   */
  protected static List<String> listWith(List<String> vals) {
    ArrayList<String> names = new ArrayList<String>();
    if (null != vals) {
      names.addAll(vals);
    }
    return names;
  }

  /**
   * Null-safe copy: a null set becomes a new empty HashSet.
   */
  protected static Set<String> hashSetWith(Set<String> vals) {
    HashSet<String> result = new HashSet<String>();
    if (null != vals) {
      result.addAll(vals);
    }
    return result;
  }

  /**
   * The cast throws ClassCastException for anything that is not a PrivateRegistration.
   */
  protected static boolean isRefDynamic(Object ref) {
    PrivateRegistration<?> as = PrivateRegistration.class.cast(ref);
    return as.isDynamic();
  }

  /**
   * Active means an instance is held right now, read through softGet so that no activation is
   * triggered; a weakly held dynamic service stops being active once its instance is collected.
   */
  protected static boolean isRefActive(Object ref) {
    PrivateRegistration<?> as = PrivateRegistration.class.cast(ref);
    Object obj = null == as ? null : as.softGet();
    return null != obj;
  }

  /**
   * Writes every live thread's name and stack to standard error; tryLock calls it when an
   * activating lock cannot be acquired in time.
   */
  public static void printAllStackTraces() {
    System.err.println("\n---- All Stack Traces ----");
    Map liveThreads = Thread.getAllStackTraces();
    Iterator threadIterator = liveThreads.keySet().iterator();
    while (threadIterator.hasNext()) {
      Thread key = (Thread) threadIterator.next();
      System.err.println("Thread " + key.getName());
      StackTraceElement[] trace =
        (StackTraceElement[]) (StackTraceElement[]) liveThreads.get(key);
      for (int j = 0; j < trace.length; j++) {
        System.err.println("\tat " + trace[j]);
      }
    }
  }

  /**
   * Returns the registration's activating lock, now held by the caller, who must unlock it.
   * Returns null both when there is nothing to lock (null ref, or the lock was cleared after a
   * finished activation) and when the wait times out; interruption is rethrown wrapped in a
   * PlatformRuntimeException.
   */
  protected <T> ReentrantLock tryLock(final ActivatableService<T> ref, final Class<T> clazz) {
    ReentrantLock activatingLock = null == ref ? null : ref.activating;
    if (null != activatingLock) {
      try {
        boolean acquiredLock = activatingLock.tryLock(MAX_ACTIVATE_TIME_MILLIS, TimeUnit.MILLISECONDS);
        if (!acquiredLock) {
          LAZY.LOG.unableToActivate_potentialDeadlock(ref, clazz);
          printAllStackTraces();
          return null;
        }
      } catch (InterruptedException e) {
        throw new PlatformRuntimeException(e);
      }
    }
    return activatingLock;
  }

  /**
   * Activates a registration and returns its instance. Errors of any kind, including Errors, are
   * rethrown wrapped with the requested class in the message.
   */
  protected <T> T activate(final ActivatableService<T> ref, Class<T> clazz) {
    T result;
    boolean activated = false;
    // The lock is captured before waiting; if it is already null, activation proceeds without any
    // locking.
    ReentrantLock activatingLock = null == ref ? null : ref.activating;
    boolean acquiredLock = false;
    try {
      // Read without activation: null for a class-only registration, or an instance set earlier
      // (for example by another thread's injector write-back).
      final T t = null == ref ? null : ref.softGet();
      if (null != activatingLock) {
        // If tryLock yields no lock, because it timed out or because a finished activation already
        // cleared the lock, the instance read before waiting is returned as is, possibly null,
        // without activation.
        if (null == tryLock(ref, clazz)) {
          return t;
        }
        acquiredLock = true;
      }

      result = t;
      boolean modified = true;
      // Injection runs when there is no instance yet, when the injected set is null, or when the
      // instance is not in it. Example: with the set null and an instance already present, the
      // condition holds and the instance is injected again; with the set present, add returning
      // false means another pass already claimed it.
      if (null == t || null == alreadyProcessedInjections || !alreadyProcessedInjections
        .contains(result)) {
        if (null != t && null != alreadyProcessedInjections) {
          modified = alreadyProcessedInjections.add(result);
        }
        if (modified) {
          activated = true;

          notify(Event.ACTIVATING, ref);

          // When the injector registration itself is activated, its instance is replaced by a
          // fresh one built through the type's no-arg constructor. The comparison also matches
          // when both the held instance and getInjector are null.
          Injector injector = getInjector();
          if (t == injector) {
            // the injector itself is instantiated directly rather than injected
            result = (T) ref.getType().newInstance();
            ref.set(result);
          } else {
            // The injector receives the registration and a writable reference whose set stores
            // straight into that registration; whatever inject returns becomes the result.
            result = (T) injector.inject(ref, new SimpleReferenceWriteable<T>() {
              public void set(T t) {
                if (null != ref) {
                  ref.set(t);
                }
              }
            }, clazz);
          }
        }
      }

      // Post-construct runs at most once per object while the set exists, and on every activation
      // while it is null; its duration is recorded under the key "<instance>#PostConstruct".
      modified = true;
      if (PostConstruct.class.isInstance(result)) {
        if (null != alreadyProcessedPostConstructs) {
          modified = alreadyProcessedPostConstructs.add(result);
        }
        if (modified) {
          long st = System.currentTimeMillis();
          PostConstruct.class.cast(result).postConstruct();
          TimeCheck.recordElapsed(result + "#PostConstruct", System.currentTimeMillis() - st);
        }
      }

      // When the look-up set is null, modified keeps the post-construct outcome, so with all sets
      // null ACTIVATED fires on every call; with them present it fires only for a first activation
      // or first look-up.
      if (null != alreadyLookedUp) {
        modified = alreadyLookedUp.add(ref);
      }
      if (modified || activated) {
        postStarted(result);
        notify(Event.ACTIVATED, ref);
      }
    } catch (Throwable t) {
      throw new PlatformRuntimeException("unable to activate: " + clazz, t);
    } finally {
      // Unlocks and then drops the lock for good, even when activation failed, so later get calls
      // on this registration never lock again.
      if (acquiredLock) {
        activatingLock.unlock();
        ref.activating = null;
      }
    }
    return result;
  }

  /**
   * Base registration. The inherited SimpleReference value is the service instance, or for dynamic
   * services a wrapper around it; weOwnLifecycle decides whether release and the lifecycle methods
   * call the instance's PreDestroy and Closeable hooks.
   */
  protected abstract class PrivateRegistration<T> extends SimpleReference<Object>
    implements Registration<Object>, PostConstruct, PreDestroy, Closeable {

    protected Class<T> clazz;
    protected String name;
    protected final List<String> nameAliases;
    protected final Set<String> contracts;
    protected final Set<String> qualifiers;
    protected final int serviceRanking;
    protected final int runLevel;
    protected final Object providerConfig;
    protected boolean weOwnLifecycle;
    /**
     * Exists from construction until the first activation finishes, when activate sets it to null.
     */
    protected ReentrantLock activating = new ReentrantLock();

    /**
     * Name lists and sets are copied into new mutable collections, so later changes to the
     * caller's collections do not reach the registration; nulls become empty.
     */
    protected PrivateRegistration(Object service, Class<T> clazz, String name,
      List<String> aliases, Set<String> contracts, Set<String> qualifiers, int serviceRanking,
      int runLevel, boolean passManagement, Object providerConfig) {
      super(service);

      // Lifecycle is owned when management was handed over or when no instance was given, that is
      // when the registry will create the instance itself.
      weOwnLifecycle = passManagement || null == service;
      this.clazz = clazz;
      this.name = name;
      this.nameAliases = null == aliases ? new ArrayList<String>() : new ArrayList<String>(aliases);
      this.contracts = null == contracts ? new HashSet<String>() : new HashSet<String>(contracts);
      this.qualifiers =
        null == qualifiers ? new HashSet<String>() : new HashSet<String>(qualifiers);
      this.serviceRanking = serviceRanking;
      this.runLevel = runLevel;
      this.providerConfig = providerConfig;
    }

    /**
     * Reads the raw held value, so printing never triggers activation; with nothing held it prints
     * the type.
     */
    @Override
    public String toString() {
      Object service = super.get();
      if (null == service) {
        return getType().toString();
      } else {
        return service.toString();
      }
    }

    // don't do any type checking for replacement services
    public abstract boolean replaceWith(Object object);

    /**
     * May be null for a dynamic registration created with a null instance.
     */
    public Class<?> getType() {
      return clazz;
    }

    public abstract T softGet();

    public int getServiceRanking() {
      return serviceRanking;
    }

    public int getRunLevel() {
      return runLevel;
    }

    public boolean isManaged() {
      return weOwnLifecycle;
    }

    public boolean isDynamic() {
      return false;
    }

    public String getName() {
      return name;
    }

    /**
     * Read-only views of the internal collections; ExternalizedDynamicService.replaceWith can
     * still add to them behind these views.
     */
    public List<String> getNameAliases() {
      return Collections.unmodifiableList(nameAliases);
    }

    public Set<String> getQualifiers() {
      return Collections.unmodifiableSet(qualifiers);
    }

    public Set<String> getContracts() {
      return Collections.unmodifiableSet(contracts);
    }

    public Object getProviderConfiguration() {
      return providerConfig;
    }

    public abstract void release();

    /**
     * Subclasses override this; here it returns the raw value from get.
     */
    public Object internalGet() {
      return get();
    }
  }

  /**
   * Non-dynamic registration that activates its instance on first get. The instance constructor
   * records the instance's runtime class; the class constructor starts empty, always owns the
   * lifecycle and has no provider configuration. The constructors are private, so
   * createRegistrationRef is the way to build one.
   */
  protected class ActivatableService<T> extends PrivateRegistration<T> {
    private ActivatableService(T service, String name, List<String> aliases,
      Set<String> contracts, Set<String> qualifiers, int serviceRanking, int runLevel,
      boolean passManagement, Object providerConfig) {
      super(service, (Class<T>) service.getClass(), name, aliases, contracts, qualifiers,
        serviceRanking, runLevel, passManagement, providerConfig);
    }

    private ActivatableService(Class<T> type, String name, List<String> aliases,
      Set<String> contracts, Set<String> qualifiers, int serviceRanking, int runLevel) {
      super(null, type, name, aliases, contracts, qualifiers, serviceRanking, runLevel, true, null);
    }

    /**
     * Returns the held instance, or null, without activating.
     */
    public T softGet() {
      T result = (T) super.get();
      return result;
    }

    /**
     * An empty registration is activated. When an instance is already there but the activating
     * lock still exists, an activation may be in progress, so the caller waits up to the timeout
     * for it and releases the lock at once. Because the lock is reentrant, the activating thread
     * itself passes straight through and receives the instance being built.
     */
    public T get() {
      T service = (T) super.get();
      if (null == service) {
        service = activate(this, clazz);
      } else {
        ReentrantLock lock = tryLock(this, clazz);
        if (null != lock) {
          lock.unlock();
        }
      }
      return service;
    }

    @Override
    public Object internalGet() {
      return get();
    }

    /**
     * Writes the inherited field directly, replacing any held instance without lifecycle calls.
     */
    protected T set(T service) {
      t = service;
      return (T) t;
    }

    /**
     * Does nothing when no instance is held. Otherwise the instance is cleared before PreDestroy
     * and close run (only when the lifecycle is owned), between RELEASING and RELEASED events. A
     * later get then activates again, without locking if an earlier activation cleared the lock.
     */
    @Override
    public void release() {
      T t = (T) super.get();
      if (null != t) {
        PicoServices.this.notify(Event.RELEASING, this);
        this.t = null;
        if (weOwnLifecycle) {
          PicoServices.this.preDestroy(t);
          try {
            PicoServices.this.close(t);
          } catch (IOException e) {
            throw new PlatformRuntimeException(e);
          }
        }
        PicoServices.this.notify(Event.RELEASED, this);
      }
    }

    /**
     * These three only forward to the registry's hooks when the lifecycle is owned; the registry's
     * postConstruct also calls postStarted.
     */
    @Override
    public void preDestroy() {
      if (weOwnLifecycle) {
        T service = (T) super.get();
        PicoServices.this.preDestroy(service);
      }
    }

    @Override
    public void postConstruct() {
      if (weOwnLifecycle) {
        T service = (T) super.get();
        PicoServices.this.postConstruct(service);
      }
    }

    public void close() throws IOException {
      if (weOwnLifecycle) {
        T service = (T) super.get();
        PicoServices.this.close(service);
      }
    }

    // don't do any type checking for replacement services
    @Override
    public boolean replaceWith(Object object) {
      // Registrations are unwrapped to their instance, which calls their get and may activate
      // them. A replacement is stored only when nothing is held or it is a
      // java.lang.reflect.Proxy; otherwise it returns false, calling the warning hook only when
      // the object differs from the held one. The null assertion runs only with assertions
      // enabled.
      assert null != object;
      if (object instanceof Registration) {
        object = Registration.class.cast(object).get();
      }
      if (null != softGet() && !(object instanceof Proxy)) {
        if (softGet() != object) {
          warnUnableToReplaceNonDynamicService(softGet(), object);
        }
        return false;
      } else {
        set((T) object);
        return true;
      }
    }

    /**
     * Two registrations must share name, aliases and qualifiers before the comparison is handed to
     * SimpleReference.equals; objects of other kinds go straight to that method.
     */
    @Override
    public boolean equals(Object another) {

      if (this == another) {
        return true;
      }

      if (another instanceof PrivateRegistration) {
        PrivateRegistration<?> anotherReg = (PrivateRegistration<?>) another;
        String name0 = PicoServices.this.nameOf(this);
        String name1 = PicoServices.this.nameOf(anotherReg);
        if (!PicoUtils.eq(name0, name1)) {
          return false;
        }
        List<String> aliases0 = PicoServices.this.nameAliasesOf(this);
        List<String> aliases1 = PicoServices.this.nameAliasesOf(anotherReg);
        if (!PicoUtils.eqCollection(aliases0, aliases1)) {
          return false;
        }
        if (!PicoUtils.eqCollection(qualifiers, anotherReg.qualifiers)) {
          return false;
        }
      }

      return super.equals(another);
    }
  }

  /**
   * Dynamic registration holding an instance that the registry does not create. The value is a
   * strong SimpleReferenceWriteable when management is handed over and a WeakReference otherwise;
   * _get presents both as a WeakReference.
   */
  protected class ExternalizedDynamicService<T> extends PrivateRegistration<T>
    implements DynamicIdentity {

    private ExternalizedDynamicService(T service, String name, List<String> aliases,
      Set<String> contracts, Set<String> qualifiers, int serviceRanking, int runLevel,
      boolean passManagement, Object providerConfig) {
      // The type comes from the instance's runtime class and is null when no instance is given.
      super(passManagement ? new SimpleReferenceWriteable<T>(service) : new WeakReference<T>(service),
        null == service ? null : (Class<T>) service.getClass(), name, listWith(aliases),
        hashSetWith(contracts), hashSetWith(qualifiers), serviceRanking, runLevel, passManagement,
        providerConfig);
    }

    @Override
    public String toString() {
      // When the weakly held instance has been collected, the type is printed instead, or null if
      // the type is unknown too.
      WeakReference<T> service = _get();
      Object instance = service.get();
      if (null == instance) {
        Class<?> type = getType();
        return null == type ? null : type.toString();
      } else {
        return instance.toString();
      }
    }

    /**
     * After name, alias and qualifier checks, a known type decides alone: equal only if the other
     * type is the same Class object. With an unknown type, two dynamic registrations that both
     * hold instances differ; otherwise they are equal if any contract of this one is the other's
     * type name or one of its contracts. Example: this has contracts {"a.Foo"} and no type, the
     * other has type a.Foo, so they are equal. Objects that are not registrations are never equal.
     */
    @Override
    public boolean equals(Object another) {

      if (this == another) {
        return true;
      }

      if (another instanceof PrivateRegistration) {
        PrivateRegistration<?> anotherReg = (PrivateRegistration<?>) another;
        String name0 = PicoServices.this.nameOf(this);
        String name1 = PicoServices.this.nameOf(anotherReg);
        if (!PicoUtils.eq(name0, name1)) {
          return false;
        }
        List<String> aliases0 = PicoServices.this.nameAliasesOf(this);
        List<String> aliases1 = PicoServices.this.nameAliasesOf(anotherReg);
        if (!PicoUtils.eqCollection(aliases0, aliases1)) {
          return false;
        }
        if (!PicoUtils.eqCollection(qualifiers, anotherReg.qualifiers)) {
          return false;
        }

        Type type = getType();
        Type oType = anotherReg.getType();
        if (null != type) {
          if (type == oType) {
            return true;
          } else {
            return false;
          }
        }

        if (another instanceof ExternalizedDynamicService) {
          Object t = softGet();
          Object ot = anotherReg.softGet();
          if (null != t && null != ot) {
            return false;
          }
        } else {
          if (null != type && type != oType) {
            return false;
          }
        }

        Set<String> contracts = anotherReg.getContracts();
        for (String contract : getContracts()) {
          String typeName =
            null == anotherReg.getType() ? null : anotherReg.getType().getName();
          if (PicoUtils.eq(typeName, contract) || contracts.contains(contract)) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * No activation here; for a weak reference the result is null once the instance has been
     * collected.
     */
    public T softGet() {
      T service = _get().get();
      return service;
    }

    /**
     * A held WeakReference is returned as is; a held SimpleReferenceWriteable is wrapped in a new
     * WeakReference whose get and clear forward to it, so clear really empties the strong holder.
     * A new wrapper is made on each call.
     */
    private WeakReference<T> _get() {
      final T t = (T) super.get();
      return WeakReference.class.isInstance(t) ? (WeakReference<T>) super.get()
        : new WeakReference<T>(t) {
        @Override
        public void clear() {
          SimpleReferenceWriteable.class.cast(t).set(null);
        }

        @Override
        public T get() {
          return (T) SimpleReferenceWriteable.class.cast(t).get();
        }
      };
    }

    public T get() {
      return _get().get();
    }

    /**
     * Unlike ActivatableService.release this fires no events and runs even when nothing is held;
     * the registry hooks ignore a null instance because isInstance is false for null.
     */
    @Override
    public void release() {
      T t = _get().get();
      _get().clear();
      if (weOwnLifecycle) {
        PicoServices.this.preDestroy(t);
        try {
          PicoServices.this.close(t);
        } catch (IOException e) {
          throw new PlatformRuntimeException(e);
        }
      }
    }

    @Override
    public void preDestroy() {
      if (weOwnLifecycle) {
        T service = _get().get();
        PicoServices.this.preDestroy(service);
      }
    }

    @Override
    public void postConstruct() {
      if (weOwnLifecycle) {
        T service = _get().get();
        PicoServices.this.postConstruct(service);
      }
    }

    public void close() throws IOException {
      if (weOwnLifecycle) {
        T service = _get().get();
        PicoServices.this.close(service);
      }
    }

    // don't do any type checking for replacement services
    @Override
    public boolean replaceWith(Object object) {
      // Always returns true. A registration with the same instance changes nothing; one with a
      // different instance releases the current one, takes over its instance, type and name, owns
      // the lifecycle only when that instance is null, and merges its contracts, aliases and
      // qualifiers into the existing ones rather than replacing them. A plain object is released
      // into a weak reference that is not owned.
      assert null != object;
      if (PrivateRegistration.class.isInstance(object)) {
        PrivateRegistration ref = PrivateRegistration.class.cast(object);
        // softGet is read again for each step, so the other registration's instance is looked up
        // anew each time.
        if (ref.softGet() != this.softGet()) {
          release();
          if (WeakReference.class.isInstance(ref.softGet())) {
            t = new WeakReference<Object>(ref.softGet());
          } else {
            t = new SimpleReferenceWriteable<Object>(ref.softGet());
          }
          weOwnLifecycle = null == ref.softGet();
          this.clazz = ref.getType();
          this.contracts.addAll(ref.getContracts());
          this.name = ref.getName();
          this.nameAliases.addAll(ref.getNameAliases());
          this.qualifiers.addAll(ref.getQualifiers());
        }
      } else {
        release();
        assert WeakReference.class == t.getClass();
        t = new WeakReference(object);
        weOwnLifecycle = false;
      }
      return true;
    }

    @Override
    public boolean isDynamic() {
      return true;
    }
  }

  /**
   * Hook with an empty body, called after an activation and from postConstruct.
   */
  protected void postStarted(Object service) {
  }

  /**
   * Lock hooks that do nothing; the lock methods return null.
   */
  public Object lock() {
    // nothing
    return null;
  }

  public Object lock(Object lock, Preferences opts) {
    // nothing
    return null;
  }

  public void unlock(Object lock) {
    // nothing
  }

  /**
   * Objects that do not implement the interface, and null, are skipped; postStarted runs either
   * way.
   */
  protected void postConstruct(Object obj) {
    if (PostConstruct.class.isInstance(obj)) {
      PostConstruct.class.cast(obj).postConstruct();
    }
    postStarted(obj);
  }

  /**
   * Null and non-implementing objects are ignored.
   */
  protected void preDestroy(Object obj) {
    if (PreDestroy.class.isInstance(obj)) {
      PreDestroy.class.cast(obj).preDestroy();
    }
  }

  /**
   * Null and non-implementing objects are ignored; close failures propagate to the caller.
   */
  protected void close(Object obj) throws IOException {
    if (Closeable.class.isInstance(obj)) {
      Closeable.class.cast(obj).close();
    }
  }

  /**
   * ServiceInfo view over a registration. A null registration is allowed and yields null, 0 or
   * false values; equality and hash code come from the wrapped registration.
   */
  protected static class SI implements ServiceInfo {

    private final PrivateRegistration<?> ref;

    private SI(PrivateRegistration<?> ref) {
      this.ref = ref;
    }

    public int hashCode() {
      return null == ref ? 0 : ref.hashCode();
    }

    public boolean equals(Object another) {
      if (!SI.class.isInstance(another)) {
        return false;
      } else {
        return PicoUtils.eq(ref, SI.class.cast(another).ref);
      }
    }

    public String toString() {
      return null == ref ? "<null>" : ref.toString() + "; name=" + getName() + "; aliases="
        + getNameAliases();
    }

    public Boolean exists() {
      return null != ref;
    }

    /**
     * Based on softGet, so asking never activates the service.
     */
    public Boolean isActive() {
      return null != ref && isRefActive(ref);
    }

    public boolean isDynamic() {
      return null != ref && isRefDynamic(ref);
    }

    public String getName() {
      return null == ref ? null : ref.getName();
    }

    @Override
    public List<String> getNameAliases() {
      return null == ref ? null : ref.getNameAliases();
    }

    @Override
    public Set<String> getQualifiers() {
      return null == ref ? null : ref.getQualifiers();
    }

    @Override
    public Set<String> getContracts() {
      return null == ref ? null : ref.getContracts();
    }

    public String getTypeName() {
      return null == ref ? null : ref.getType().getName();
    }

    @Override
    public int getServiceRanking() {
      return null == ref ? 0 : ref.getServiceRanking();
    }

    @Override
    public int getRunLevel() {
      return null == ref ? 0 : ref.getRunLevel();
    }

    @Override
    public Boolean isManaged() {
      return null == ref ? false : ref.isManaged();
    }

    /**
     * Config driven means the registration carries a provider configuration.
     */
    @Override
    public boolean isConfigDriven() {
      return null != getProviderConfiguration();
    }

    public Object getProviderConfiguration() {
      return null == ref ? null : ref.getProviderConfiguration();
    }

    @Override
    public String getDescription() {
      StringBuilder sb = new StringBuilder(128);
      boolean isActive = isRefActive(ref);
      if (null == ref.getType()) {
        sb.append("<null --- placeholder only>");
        return sb.toString();
      }

      sb.append(ref.getType().getName());
      sb.append("@");
      sb.append(isActive ? Integer.toHexString(System.identityHashCode(ref.get())) : "notActive");

      String name = getName();
      if (null != name) {
        sb.append("; name=").append(name);
      }
      List<String> nameAliases = getNameAliases();
      if (null != nameAliases && !nameAliases.isEmpty()) {
        sb.append("; nameAliases=").append(nameAliases);
      }
      if (isActive) {
        String toString = String.valueOf(ref.get());
        String id = sb.toString();
        if (!PicoUtils.eq(id, toString)) {
          sb.append("; toString='").append(ref.get()).append("'");
        }
      }

      PicoProviderHelper helper = PicoProviderHelper.getInstance();
      Object pc = ref.getProviderConfiguration();
      if (null == pc) {
        sb.append(helper.isSingletonService(ref.getType()) ? "; @Singleton"
          : "; programmatically registered singleton");
      } else {
        sb.append("; @ConfiguredBy=").append(pc);
      }
      String userFriendlyDescription = helper.descriptionOf(isActive ? ref.get() : ref.getType());
      if (null != userFriendlyDescription) {
        sb.append("; desc=\"");
        sb.append(userFriendlyDescription);
        sb.append("\"");
      }
      return sb.toString();
    }
  }

  /**
   * Bulk lifecycle, notification and readiness hooks that do nothing here.
   */
  public void handleInjection() {
    // no-op
  }

  public void postConstructAll() {
    // no-op
  }

  public void preDestroyAll() {
    // no-op
  }

  public void closeAll() {
    // no-op
  }

  public void notify(Event evt, Reference<?> target) {
    // no-op
  }

  @Override
  public void setReady(Object lock, boolean runningReady) {
    // do nothing
  }

  /**
   * The quiet flag plays no part; this simply calls lookup.
   */
  public <T> List<Reference<T>> internalLookup(Class<T> classT, boolean quiet) {
    return lookup(classT);
  }

  public void replace(Object key, Reference<?> replaced, Object replacement) {
    // no-op
  }

  /**
   * Builds the object with its no-arg constructor and no injection; reflective failures are
   * wrapped in a PlatformRuntimeException.
   */
  @Override
  public <T> T simpleActivate(Class<T> clazz) {
    try {
      return clazz.newInstance();
    } catch (Exception e) {
      throw new PlatformRuntimeException(e);
    }
  }

  /**
   * Injects the service unless the injected set already holds it (always when the set is null or
   * no injector exists), using the object inject returns, then runs post-construct. The service is
   * not added to the injected set here.
   */
  public <T> T initialize(T service) {
    if (null == alreadyProcessedInjections || !alreadyProcessedInjections.contains(service)) {
      Injector injector = getInjector();
      if (null != injector) {
        service = injector.inject(service);
      }
    }
    return _initialize(service);
  }

  /**
   * Post-construct runs once per object while the set exists and on every call while it is null;
   * the object is recorded before its method runs.
   */
  protected <T> T _initialize(T service) {
    if (PostConstruct.class.isInstance(service) &&
      (null == alreadyProcessedPostConstructs || !alreadyProcessedPostConstructs.contains(service))) {
      if (null != alreadyProcessedPostConstructs) {
        alreadyProcessedPostConstructs.add(service);
      }
      PostConstruct.class.cast(service).postConstruct();
    }
    return service;
  }

  /**
   * The injector builds the instance with a null registration and writes it into the holder; the
   * holder's value is returned, and the two assertions run only when assertions are enabled.
   */
  @Override
  public <T> T create(Class<T> serviceClass) {

    Injector injector = getInjector();
    SimpleReferenceWriteable<T> instanceRef = new SimpleReferenceWriteable<T>();
    Object ret = injector.inject(null, instanceRef, serviceClass);
    T service = instanceRef.get();
    assert null != service;
    assert ret == service;

    return service;
  }

  /**
   * Creates and post-constructs without a second injection pass.
   */
  @Override
  public <T> T createAndInitialize(Class<T> serviceClass) {
    T service = create(serviceClass);
    return _initialize(service);
  }

  /**
   * PreDestroy runs before close; an IOException from close is rethrown wrapped, and objects
   * implementing neither are ignored.
   */
  public <T> void destroy(T service) {
    if (PreDestroy.class.isInstance(service)) {
      PreDestroy.class.cast(service).preDestroy();
    }
    if (Closeable.class.isInstance(service)) {
      try {
        Closeable.class.cast(service).close();
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
    }
  }

  /**
   * Anything that is not a PrivateRegistration, including null, gets the shared NOSI placeholder;
   * otherwise a new SI wraps the registration.
   */
  public ServiceInfo getServiceInfo(Provider<?> ref) {
    if (!PrivateRegistration.class.isInstance(ref)) {
      return NOSI;
    }
    return new SI(PrivateRegistration.class.cast(ref));
  }

  /**
   * Fixed answers in this class: nothing is reported as looked up and preferences are never
   * accepted.
   */
  public boolean alreadyLookedUp(Reference<?> ref) {
    return false;
  }

  public boolean setDefaultPreferences(Preferences opts) {
    return false;
  }

  @Override
  public void setServiceMeshTemplates(Map<Class<?>, MVMap<Class<?>, Object>> apiToSpi) {
    // nothing in base...
  }
}
