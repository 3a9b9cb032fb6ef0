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
import com.priraro.core.spi.ServiceProvider;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.core.spi.UnavailableException;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * A light-weight, pico container implementation of the services registry.
 * <p>
 * Services are registered either by class, in which case they are lazily
 *  activated and injected on first access, or by instance. Instances registered
 *  as dynamic are held externally, either strongly or weakly, and may be
 *  replaced or released later.
 */
public class PicoServices
extends AbstractServices
implements ServicesControlTemplate, ServicesEventPublisher
{
   /**
    * Maximum time to wait for an activation lock or for a deferred registration in progress.
    */
   protected final int MAX_ACTIVATE_TIME_MILLIS = 1000;

   /**
    * Tracks the deferred types whose registration has been started, so that
    *  the registration logic runs only once per type while other callers wait
    *  for it to complete.
    */
   protected final ConcurrentHashMap<String, CountDownLatch>   typesLoaded = new ConcurrentHashMap<String, CountDownLatch>();

   /**
    * Internal fields for tracking those services that are handled.
    */
   protected Set<Object> alreadyProcessedInjections;

   /**
    * A set of services that you have already handled {@link PostConstruct},
    *  so that you do not re-handle them again for duplicate look-ups.
    */
   protected Set<Object> alreadyProcessedPostConstructs;

   /**
    * A set of services that have already been fully activated and started.
    */
   protected Set<Object> alreadyProcessedPostStarteds;

   /**
    * A set that tracks all of the services that have already been looked up.
    */
   protected Set<Registration<?>> alreadyLookedUp;

   public PicoServices()
   {
      super(null, null);
   }

   public PicoServices(Services parent) {
      super(null, parent);
   }

   public PicoServices(MVMap<String,Registration> servicesByTypeAndName, Services parent) {
      super(servicesByTypeAndName, parent);
   }

   @Override
   public Releaseable getRegisteredService(Reference<?> ref) {
      // Only registrations created by this registry can be released.
      if (! PrivateRegistration.class.isInstance(ref)) {
         throw new IllegalArgumentException();
      }
      final PrivateRegistration<?> reg = (PrivateRegistration<?>) PrivateRegistration.class.cast(ref);
      return new Releaseable() {
         @Override
         public void release() {
            // Whether the ref is dynamic is checked only when release() is called. Obtaining a
            // Releaseable for a non-dynamic ref succeeds, but releasing it throws.
            if (! isRefDynamic(reg)) {
               throw new IllegalArgumentException("service not dynamic: " + reg);
            }
            reg.release();
         }

         @Override
         public String toString() {
            return reg.toString();
         }
      };
   }

   /**
    * Registers the SPI services found for the given type, once per type.
    *  Concurrent callers for a type already in progress wait for it to complete.
    * @param type  The type key expected for this registration.
    * @param expected  Whether or not this is an expected injection point type.
    */
   @Override
   protected void doDeferredRegistration(Class<?> type, boolean expected)
   {
      String name = type.getName();

      CountDownLatch newLatch = new CountDownLatch(1);
      // putIfAbsent makes the first caller for a type name the only one that runs the
      // registration. Every other caller receives that caller's latch and waits on it.
      CountDownLatch prevLatch = typesLoaded.putIfAbsent(name, newLatch);

      if (null != prevLatch) {
         // Another thread is registering this type; wait for it.
         try {
            // The wait is bounded and its result is ignored. After MAX_ACTIVATE_TIME_MILLIS the
            // caller returns whether or not the registration has finished.
            prevLatch.await(MAX_ACTIVATE_TIME_MILLIS, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            throw new PlatformRuntimeException(e);
         }
      } else {
         try {
            // System providers are obtained from the environment rather than the service class loader.
            if (SystemProvider.class.isAssignableFrom(type)) {
               // System providers come from the environment rather than the service class loader.
               // A null provider registers nothing.
               @SuppressWarnings("unchecked") Object systemProvider = env.getSystemProvider((Class) type, true);
               if (null != systemProvider) {
                  register(systemProvider);
               }
            } else {
               Collection<Class<?>> types = env.serviceClassLoader(null, name);
               boolean first = true;

               Set<Class<?>> seen = new HashSet<>();
               for(Class<?> t : types)
               {
                  CountDownLatch newSubLatch = new CountDownLatch(1);
                  // The first type is not claimed separately, since the outer latch already covers
                  // this name. Each later implementation type is claimed under its own name, and
                  // it is skipped when another registration has already claimed it.
                  if (!first) {
                     prevLatch = typesLoaded.putIfAbsent(t.getName(), newSubLatch);
                     if (null != prevLatch) {
                        continue;
                     }
                  }
                  if (isDynamic(t)) {
                     LAZY.LOG.skippingRegistrationOfDynamicService(t);
                  } else {
                     // Don't add more than one for a hierarchy: a type is skipped when it was
                     //  already seen, or when one of its @Singleton superclasses was already seen.
                     boolean skip = false;
                     // Proxy classes are not checked for overriding
                     if (t instanceof Class && !Proxy.isProxyClass(t)) {
                        // Only the first type of a hierarchy is registered. Besides the type
                        // itself, each @Singleton superclass is added to seen while walking up. If
                        // B and C both extend @Singleton A, B is registered and records A, and C
                        // then finds A already seen and is skipped. If A is listed before B, A is
                        // registered and B is skipped because its superclass A is already seen.
                        // Superclasses without @Singleton never cause a skip.
                        if (seen.add(t)) {
                           Class<?> sup = t.getSuperclass();
                           while (Object.class != sup) {
                              Singleton singleton = sup.getAnnotation(Singleton.class);
                              if (null != singleton && !seen.add(sup)) {
                                 skip = true;
                                 break;
                              }
                              sup = sup.getSuperclass();
                           }
                        } else {
                           // We've seen this type already
                           skip = true;
                        }

                     }
                     if (skip) {
                        LAZY.LOG.skippingRegistrationOfOverriddenService(t);
                     } else {
                        // Each type is registered with the requested type name as its contract.
                        register(t, Collections.singleton(name), null);
                     }
                  }
                  first=false;
                  // This releases any caller waiting on this implementation type's own name.
                  newSubLatch.countDown();
               }
            }
         } finally {
            // This runs in finally so that a failing registration still releases the waiters at
            // once, instead of making them wait out the full timeout.
            newLatch.countDown();
         }
      }
   }

   /**
    * Creates an activatable registration for a class or a non-dynamic instance,
    *  or an externalized registration for a dynamic instance.
    */
   @Override
   protected Registration<?> createRegistrationRef(
      Object serviceOrClass,
      String serviceName,
      List<String> aliases,
      Set<String> contracts,
      Set<String> qualifiers,
      boolean dynamic,
      int serviceRanking,
      int runLevel,
      boolean passManagement,
      Object providerConfig)
   {
      PrivateRegistration<?> ref;
      if (serviceOrClass instanceof Class) {
         // A dynamic service must be an existing instance, because dynamic registrations hold
         // their instance externally and are never activated.
         if (dynamic) {
            throw new IllegalArgumentException("registration of dynamic services should occur by instance and not type");
         }
         ref = new ActivatableService((Class) serviceOrClass, serviceName, aliases, contracts, qualifiers, serviceRanking, runLevel);
      } else if (dynamic) {
         ref = new ExternalizedDynamicService(serviceOrClass, serviceName, aliases, contracts, qualifiers, serviceRanking, runLevel, passManagement, providerConfig);
      } else {
         ref = new ActivatableService(serviceOrClass, serviceName, aliases, contracts, qualifiers, serviceRanking, runLevel, passManagement, providerConfig);
      }
      return ref;
   }

   @Override
   protected void optionallyRemoveRegistrationRef(Reference<?> ref) {
      super.optionallyRemoveRegistrationRef(ref);
      // Now remove the cached type and name mappings.
      ServiceInfo si = getServiceInfo(ref);
      // Only the first contract's cached keys are removed. Other contracts of the service keep
      // their cached entries.
      String contract = (null == si.getContracts()  || si.getContracts().size() <= 0) ? null :  si.getContracts().iterator().next();
      String name     = si.getName();
      // The map is locked so that the three removals happen as one step for other users
      // synchronizing on it.
      synchronized (servicesByTypeAndName) {
         servicesByTypeAndName.remove(toKey(si.getTypeName(), null, null));
         if (null != contract) servicesByTypeAndName.remove(toKey(contract, null, null));
         if (null != contract) servicesByTypeAndName.remove(toKey(contract, name, null));
      }
   }

   /**
    * Always silent, with this pico service registry.
    * @param softGet
    * @param other
    */
   protected void warnUnableToReplaceNonDynamicService(Object softGet, Object other) {
      // For now, always silent.
   }

   protected String nameOf(PrivateRegistration<?> refPriv) {
      return refPriv.name;
   }

   protected List<String> nameAliasesOf(PrivateRegistration<?> refPriv) {
      // Never returns null, so callers can iterate without checking.
      return null == refPriv.nameAliases
         ? Collections.<String>emptyList()
         : refPriv.nameAliases;
   }


   /**
    * A new mutable list holding the given names, which may be null; never <tt>null</tt>.
    * @param vals
    * @return
    */
   protected static List<String> listWith(List<String> vals) {
      ArrayList<String> names = new ArrayList<>();
      if (null != vals) {
         names.addAll(vals);
      }
      return names;
   }

   /**
    * A new mutable set holding the given names, which may be null; never <tt>null</tt>.
    * @param vals
    * @return
    */
   protected static Set<String> hashSetWith(Set<String> vals) {
      HashSet<String> result = new HashSet<String>();
      if (null != vals) {
         result.addAll(vals);
      }
      return result;
   }

   /**
    * Resolves the type of a registration, a class, or an instance.
    *
    * @param service
    * @return
    */
   protected Class classOf(Object service) {
      Class c = null;
      // A registration resolves to its declared type. A null argument yields null.
      if (service instanceof Registration) {
         c = ((Registration) service).getType();
      } else if (null != service) {
         c = (service instanceof Class) ? ((Class) service) : service.getClass();
      }
      return c;
   }

   /**
    * Provides static access to the current status of this registration ref.
    * @param ref  A registration ref, which must be an instance of this type.
    * @return  Whether or not this registration ref is dynamic.
    */
   protected static boolean isRefDynamic(Object ref) {
      PrivateRegistration<?> as = (PrivateRegistration) ref;
      return as.isDynamic();
   }

   protected static boolean isRefActive(Object ref) {
      PrivateRegistration<?> as = (PrivateRegistration) ref;
      // Active means an instance is present now. Lazy refs that have not been activated, and
      // collected weak instances, count as inactive.
      Object obj = (null == as) ? null : as.softGet();
      return (null != obj);
   }

   /**
    * Provides static access to the current status of this registration ref.
    * @param ref  A registration ref, which must be an instance of this type.
    * @return  Whether or not this registration ref is deferred.
    */
   protected static boolean isRefDeferred(Object ref) {
      PrivateRegistration<?> as = (PrivateRegistration) ref;
      // A ref is deferred when its raw value is a registration that has no instance yet and is not
      // a ServiceProvider.
      Object obj = (null == as) ? null : as.rawGet();
      if (obj instanceof Registration) {
         obj = as.softGet();
         if (null == obj) {
            return ! ServiceProvider.class.isAssignableFrom(as.getType());
         }
      }
      return false;
   }

   public static void printAllStackTraces() {
      System.err.println("\n---- All Stack Traces ----");
      Map liveThreads = Thread.getAllStackTraces();
      Iterator i = liveThreads.keySet().iterator();
      while(i.hasNext()) {
         Thread key = (Thread)i.next();
         System.err.println("Thread " + key.getName());
         StackTraceElement[] trace = (StackTraceElement[])liveThreads.get(key);

         for(int j = 0; j < trace.length; ++j) {
            System.err.println("\tat " + trace[j]);
         }
      }
   }

   /**
    * Tries to acquire the activation lock of the given ref.
    * @return  The acquired lock, or <tt>null</tt> if there is no lock or it could not be acquired in time.
    */
   protected <T> ReentrantLock tryLock(ActivatableService<T> ref, Class<T> clazz, String tag) {
      // A null ref, or a ref whose activation has already completed, has no lock, and null is
      // returned without waiting.
      ReentrantLock activatingLock = (null == ref)
         ? null
         : ref.activating;
      if (null != activatingLock) {
         try {
            boolean acquiredLock = activatingLock.tryLock(MAX_ACTIVATE_TIME_MILLIS, TimeUnit.MILLISECONDS);
            if (acquiredLock) {
               LAZY.LOG.acquiredActivationLock(ref,clazz.getSimpleName(), Thread.currentThread(), tag);
            } else {
               // On timeout the stacks of all threads are written to stderr and null is returned.
               // Callers cannot tell a timeout from a ref that has no lock.
               LAZY.LOG.unableToActivate_potentialDeadlock(ref, clazz, Thread.currentThread(), tag);
               printAllStackTraces();
               activatingLock = null;
            }
         } catch (InterruptedException e) {
            throw new PlatformRuntimeException(e);
         }
      }
      return activatingLock;
   }

   /**
    * Activate a regular service and handle any dependency injection.
    *
    * @param clazz An instantiable class.
    */
   protected <T> T activate(ActivatableService<T> ref, Class<T> clazz) {
      boolean activated = false;
      // The lock exists only until the first activation completes. The finally block below clears
      // ref.activating, so later calls skip locking entirely.
      ReentrantLock activatingLock = (null == ref)
         ? null
         : ref.activating;
      boolean acquiredLock = false;

      try {

         T t = (null == ref)
            ? null
            : ref.softGet();
         if (null != activatingLock) {
            // A null result means the lock was not acquired in time. If ref.activating has
            // meanwhile been cleared, another thread finished the activation, so the instance is
            // read again. Otherwise the snapshot taken before waiting is returned, and it may be
            // null.
            if (null == tryLock(ref, clazz, "activate")) {
               // Lock not acquired in time, or activation already completed; return without handling any injection.
               return (null == ref.activating) ? ref.softGet() : t;
            } else {
               acquiredLock = true;
               // The instance is read again after the lock is acquired, because the thread that
               // held the lock may have stored one.
               if (null == t) {
                  t = (null == ref)
                     ? null
                     : ref.softGet();
                  if (null != t) {
                     // Another thread completed the activation meanwhile.
                     return t;
                  }
               }
            }
         }

         // We do not activate if the ref already is marked as being in a failed state.
         if ((null != ref) && ref.isFailedState()) {
            return null;
         }
         // Injection is processed only once per instance.
         boolean modified = true;
         // Injection runs when there is no instance yet, when no tracking set exists, or when this
         // instance has not been injected. If the instance is already in the set, add returns
         // false and injection is skipped.
         if ((null == t) || (null == alreadyProcessedInjections) || ! alreadyProcessedInjections.contains(t)) {
            modified = true;
            if ((null != t) && (null != alreadyProcessedInjections)) {
               modified = alreadyProcessedInjections.add(t);
            }
            if (modified) {
               activated = true;
               notify(Event.ACTIVATING, ref);
               Injector injector = getInjector();
               // This is true when the held instance is the injector itself. It is also true when
               // no instance exists and getInjector() returns null. Either way the type is
               // instantiated through its no-argument constructor, without injection.
               if (t == injector) {
                  // We activate without dependency injection.
                  t = (T) ref.getType().newInstance();
                  ref.set(t);
               } else {
                  // The injector hands the created instance to set, which stores it into ref.
                  t = injector.inject(ref, new SimpleReferenceWriteable<T>()
                  {
                     @Override
                     public void set(T t)
                     {
                        if (null != ref) {
                           ref.set(t);
                        }
                     }
                  }, clazz);
              }
            }
         }
         // The flag is reset so that, when a tracking set is absent, each later step treats the
         // instance as seen for the first time.
         modified = true; // reset for validation steps.

         // No postConstruct for a failed ref.
         if (t instanceof PostConstruct
         && ((null == ref) || ! ref.isFailedState())) {
            if (null != alreadyProcessedPostConstructs) {
               // add returns false for an instance already post-constructed, so postConstruct runs
               // at most once per tracked instance.
               modified = alreadyProcessedPostConstructs.add(t);
            }
            if (modified) {
               long st = System.currentTimeMillis();
               ((PostConstruct) t).postConstruct();
               TimeCheck.recordElapsed(t, "#PostConstruct", System.currentTimeMillis()-st);
            }
         }
         if (null != alreadyLookedUp) {
            // When alreadyLookedUp is null, the value left from the PostConstruct step decides.
            modified = alreadyLookedUp.add(ref);
         }
         // postStarted and ACTIVATED happen when injection ran in this call, or when this is the
         // first lookup of the ref.
         if (modified || activated) {
            postStarted(t);
            notify(Event.ACTIVATED, ref);
         }
         return t;
      } catch (Throwable t) {
         // An UnavailableException marks the service as failed instead of propagating.
         if (t instanceof UnavailableException) {
            LAZY.LOG.unableToActivate(ref, t.getMessage());
            ref.setFailedState(t);
            return null;
         } else {
            throw new PlatformRuntimeException("unable to activate: " + clazz, t);
         }
      } finally {
         // Only the thread holding the lock clears ref.activating and unlocks. Clearing comes
         // before unlock, so waiting threads see null on wake-up and read the stored instance.
         if (acquiredLock) {
            LAZY.LOG.releasingActivationLock(ref, clazz.getSimpleName(), Thread.currentThread(), "activate");
            ref.activating = null;
            activatingLock.unlock();
         }
      }
   }


   /**
    * Creates an injected service instance without registering it.
    *  {@link PostConstruct} is not invoked.
    */
   @Override
   public <T> T create(Class<T> serviceClass) {
      // The instance is taken from the reference that the injector writes to. It is not added to
      // any tracking set, so a later initialize() injects it again.
      Injector injector = getInjector();
      SimpleReferenceWriteable<T> instanceRef = new SimpleReferenceWriteable();
      Object ret = injector.inject(null, instanceRef, serviceClass);
      T service = instanceRef.get();
      assert null != service;
      assert ret == service;
      return service;
   }


   /**
    * Perform dependency injection on a service instance, as well as invoking
    *   any {@link PostConstruct} lifecycle
    *   methods, but do NOT register the service.
    */
   @Override
   public <T> T initialize(T service) {
      // Injection is skipped for an instance already injected. PostConstruct is still checked
      // separately by _initialize.
      if (null == alreadyProcessedInjections || alreadyProcessedInjections.add(service)) {
         Injector injector = getInjector();
         if (null != injector) {
            service = injector.inject(service);
         }
      }
      return _initialize(service);
   }

   protected <T> T _initialize(T service) {
      // With no tracking set, postConstruct runs on every call.
      if (service instanceof PostConstruct && (null == alreadyProcessedPostConstructs || alreadyProcessedPostConstructs.add(service))) {
         ((PostConstruct) service).postConstruct();
      }
      return service;
   }

   /**
    * Creates an injected service instance and invokes {@link PostConstruct}
    *   on it. It is NOT registered, and no notification occurs.
    */
   @Override
   public <T> T createAndInitialize(Class<T> serviceClass)
   {
      T service = create(serviceClass);
      return _initialize(service);
   }

   protected void postConstruct(Object obj) {
      // Unlike _initialize, this always runs postConstruct and only records the instance. A
      // Reference is unwrapped one level.
      if (obj instanceof PostConstruct) {
         if (null != alreadyProcessedPostConstructs) alreadyProcessedPostConstructs.add(obj);
         ((PostConstruct) obj).postConstruct();
      } else if (obj instanceof Reference) {
         obj = ((Reference) obj).get();
         if (obj instanceof PostConstruct) {
            if (null != alreadyProcessedPostConstructs) alreadyProcessedPostConstructs.add(obj);
            ((PostConstruct) obj).postConstruct();
         }
      }
      postStarted(obj);
   }

   /**
    * Invoked once a service has been started. Does nothing by default.
    */
   protected void postStarted(Object service) {
      // OVERRIDE in sub-classes if applicable.
   }

   protected void preDestroy(Object obj) {
      if (obj instanceof PreDestroy) {
         ((PreDestroy) obj).preDestroy();
      }
   }

   protected void close(Object obj) throws IOException {
      if (obj instanceof Closeable) {
         ((Closeable) obj).close();
      }
   }

   /**
    * Invokes {@link PreDestroy} and {@link Closeable#close()} on the service
    *  instance, if it implements them.
    *
    * @param service  The service whose shutdown methods are to be invoked.
    */
   @Override
   public <T> void destroy(T service) {
      // preDestroy always runs before close, and an IOException from close is wrapped.
      if (service instanceof PreDestroy) {
         ((PreDestroy) service).preDestroy();
      }
      if (service instanceof Closeable) {
         try {
            ((Closeable) service).close();
         } catch (IOException e) {
            throw new PlatformRuntimeException(e);
         }
      }
   }

   /**
    * Get information about a service already registered or activated.
    * @param ref  A known registered service.
    * @return  An instance of the {@link com.priraro.core.api.ServiceInfo} interface
    *      describing the registration, or NOSI if the ref is unknown.
    */
   @Override
   public ServiceInfo getServiceInfo(Provider<?> ref)
   {
      if (! (ref instanceof PrivateRegistration)) {
         return NOSI;
      }
      return new SI((PrivateRegistration) ref);
   }

   /**
    * Events are discarded here, so the notifications sent during activation and release have no
    * effect unless this method is overridden.
    */
   @Override
   public void notify(Event evt, Reference<?> target) {}

   @Override
   public Object lock() {
      return null;
   }

   @Override
   public Object lock(Object lock, Preferences opts) {
      return null;
   }

   @Override
   public void unlock(Object lock) {

   }

   @Override
   public void setReady(Object lock, boolean runningReady) {

   }

   @Override
   public void handleInjection() {

   }

   @Override
   public void postConstructAll() {

   }
   @Override
   public void preDestroyAll() {

   }

   @Override
   public void closeAll() {

   }

   @Override
   public <T> List<Reference<T>> internalLookup(Class<T> classT, boolean quiet) {
      // The quiet flag is ignored.
      return lookup(classT);
   }

   @Override
   public void replace(Object key, Reference<?> replaced, Object replacement) {

   }

   @Override
   public <T> T simpleActivate(Class<T> clazz) {
      try {
         // This is plain instantiation, with no injection, no PostConstruct and no registration.
         return clazz.newInstance();
      } catch (Exception e) {
         throw new PlatformRuntimeException(e);
      }
   }

   @Override
   public boolean alreadyLookedUp(Reference<?> ref) {
      // With no tracking set, no ref counts as looked up.
      return null == alreadyLookedUp
         ? false
         : alreadyLookedUp.contains(ref);
   }

   @Override
   public boolean setDefaultPreferences(Preferences opts) {
      return false;
   }

   @Override
   public void setServiceMeshTemplates(Map<Class<?>, MVMap<Class<?>, Object>> apiToSpi) {

   }

   /**
    * Internal state for a service registration: its type, names, contracts,
    *  qualifiers, ranking, run level, lifecycle ownership, activation lock
    *  and failure state.
    */
   protected abstract class PrivateRegistration<T>
   extends SimpleReference<Object>
   implements Registration<Object>, PostConstruct, PreDestroy, Closeable
   {
      protected Class<T> clazz;
      protected String name;
      protected final List<String> nameAliases;
      protected final Set<String> contracts;
      protected final Set<String> qualifiers;
      protected final int serviceRanking;
      protected final int runLevel;
      protected final Object providerConfig;
      protected boolean weOwnLifecycle;
      protected boolean failed;
      protected Throwable failedCause;
      protected volatile ReentrantLock activating;

      protected PrivateRegistration(
         Object service,
         Class<T> clazz,
         String name,
         List<String> aliases,
         Set<String> contracts,
         Set<String> qualifiers,
         int serviceRanking,
         int runLevel,
         boolean passManagement,
         Object providerConfig)
      {
         super(service);
         // An activation lock exists only when no instance is supplied, that is, when the service
         // is to be activated lazily. Dynamic services are given a wrapper object and never get
         // one.
         if (null == service || (service instanceof Class)) {
            this.activating = new ReentrantLock();
         }
         // The registry owns the lifecycle when asked to, and always when it creates the instance
         // itself.
         this.weOwnLifecycle = passManagement || (null == service);
         this.clazz = clazz;
         this.name = name;
         this.nameAliases = (null == aliases)
            ? new ArrayList<>()
            : new ArrayList<>(aliases);
         this.contracts = (null == contracts)
            ? new HashSet<>()
            : new HashSet<>(contracts);
         this.qualifiers = (null == qualifiers)
            ? new HashSet<>()
            : new HashSet<>(qualifiers);
         this.serviceRanking = serviceRanking;
         this.runLevel = runLevel;
         this.providerConfig = providerConfig;
      }

      /**
       * @return The held object's string, or the type's if nothing is held.
       */
      @Override
      public String toString() {
         Object service = super.get();
         if (null == service) {
            return getType().toString();
         }
         return service.toString();
      }

      @Override
      public Class<?> getType() {
         return clazz;
      }

      @Override
      public int getServiceRanking() {
         return serviceRanking;
      }

      @Override
      public int getRunLevel() {
         return runLevel;
      }

      @Override
      public boolean isManaged() {
         return weOwnLifecycle;
      }

      @Override
      public boolean isDynamic() {
         return false;
      }

      public String getName() {
         return name;
      }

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

      public Object internalGet() {
         Object service = get();
         return service;
      }

      abstract public boolean replaceWith(Object object);

      /**
       * Does NOT do deferred handling, as it is only invoked
       *  in a dynamic context, with a object of type <tt>T</tt>
       *  as its argument.
       *
       * @return The instance
       */
      @Override
      public abstract T softGet();

      protected T rawGet() {
         return (T) t;
      }

      /**
       * Release control of the instance. A call to {@link #preDestroy()}
       *   and {@link #close()} occur if this ref is managed.
       *   Future access to {@link #get()} and {@link #softGet()} will
       *   be unsuccessful.
       */
      public abstract void release();

      public void setFailedState(Throwable t)
      {
         this.t = null;
         this.failed = true;
         this.failedCause = t;
      }

      @Override
      public boolean isFailedState()
      {
         return this.failed;
      }
      @Override
      public Throwable getFailedCause()
      {
         return this.failedCause;
      }
   }

   protected class ActivatableService<T>
   extends PrivateRegistration<T>
   {
      /**
       * Creates a registration for a singleton instance.
       *
       * @param service The locally registered service instance.
       * @param serviceRanking The service ranking.
       * @param runLevel The run level.
       * @param passManagement True to have the registry own the lifecycle of this instance.
       *    When false, all lifecycle events and any release status is managed by the client.
       * @param providerConfig
       */
      private ActivatableService(
         T service,
         String name,
         List<String> aliases,
         Set<String> contracts,
         Set<String> qualifiers,
         int serviceRanking,
         int runLevel,
         boolean passManagement,
         Object providerConfig)
      {
         super(service, classOf(service), name, aliases, contracts, qualifiers, serviceRanking, runLevel, passManagement, providerConfig);
      }

      /**
       * Creates a managed registration for a class whose instance is to be lazily activated.
       */
      private ActivatableService(
         Class<T> type,
         String name,
         List<String> aliases,
         Set<String> contracts,
         Set<String> qualifiers,
         int serviceRanking,
         int runLevel)
      {
         // A class registration holds no instance and is always managed, so it gets an activation
         // lock.
         super(null, type, name, aliases, contracts, qualifiers, serviceRanking, runLevel, true, null);
      }

      /**
       * Does NOT do deferred handling, as it is only invoked
       *  in a dynamic context, with a object of type <tt>T</tt>
       *  as its argument.
       *
       * @return The instance, or <tt>null</tt> if none yet registered.
       */
      @Override
      public T softGet() {
         Object service = super.get();
         return (service instanceof Registration)
            ? (T) ((Registration) service).softGet()
            : (T) service;
      }

      @Override
      public T get() {
         T service = (T) super.get();
         // A held Registration is delegated to. Its instance is initialized here and not activated
         // through this ref.
         if (service instanceof Registration) {
            service = (T) ((Registration) service).get();
            assertNotLocked();
            PicoServices.this.initialize(service);
         } else if (null == service) {
            // No instance is held yet, so this first access activates the service under its lock.
            service = activate(this, clazz);
         } else {
            // If another thread is still activating, this blocks for up to
            // MAX_ACTIVATE_TIME_MILLIS until it finishes. Once the lock has been cleared, nothing
            // waits.
            assertNotLocked();
         }
         return service;
      }

      private void assertNotLocked() {
         ReentrantLock lock = tryLock(this,clazz,"assertNotLocked");
         if (null != lock) {
            LAZY.LOG.releasingActivationLock(this,getType().getSimpleName(), Thread.currentThread(),"assertNotLocked");
            lock.unlock();
         }
      }

      @Override
      public Object internalGet() {
         return rawGet();
      }

      protected T set(T service) {
         this.t = service;
         return (T) t;
      }

      @Override
      public void release() {
         T service = (T) super.get();
         if (null != service) {
            PicoServices.this.notify(Event.RELEASING, this);
            // The instance is cleared before the lifecycle callbacks. A later get() finds nothing
            // held and activates a new instance.
            super.t = null;
            if (weOwnLifecycle) {
               PicoServices.this.preDestroy(service);
               try {
                  PicoServices.this.close(service);
               } catch (IOException e) {
                  throw new PlatformRuntimeException(e);
               }
            }
            PicoServices.this.notify(Event.RELEASED, this);
         }
      }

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
            try {
               PicoServices.this.postConstruct(service);
            } catch (UnavailableException e) {
               // An unavailable service is marked failed instead of letting the exception
               // propagate.
               LAZY.LOG.unableToActivate(this, e.getMessage());
               setFailedState(e);
            }
         }
      }

      @Override
      public void close() throws IOException {
         if (weOwnLifecycle) {
            T service = (T) super.get();
            PicoServices.this.close(service);
         }
      }

      /**
       * Replaces the current instance with the given one, unless an instance is
       *   already active and the replacement is not a Proxy.
       *
       * @param object The replacement; a {@link Registration} is resolved to its instance.
       *
       * @return <tt>true</tt> if the replacement was set.
       */
      @Override
      public boolean replaceWith(Object object)
      {
         assert null != object;
         if (object instanceof Registration) {
            // A Registration argument is resolved with get(), which may activate it before it is
            // stored.
            object = ((Registration) object).get();
         }
         if ((null != softGet()) && ! (object instanceof Proxy)) {
            if (softGet() != object) {
               warnUnableToReplaceNonDynamicService(softGet(), object);
            }
            return false;
         } else {
            set((T) object);
            return true;
         }
      }

      @Override
      public boolean equals(Object another) {
         if (this == another) {
            return true;
         } else if (another instanceof PrivateRegistration){
            PrivateRegistration<?> anotherReg = (PrivateRegistration<?>) another;
            // Names, aliases and qualifiers must match

            String name0 = name;
            String name1 = anotherReg.name;
            if (! PicoUtils.eq(name0,name1)) {
               return false;
            }

            List<String> aliases0 = nameAliases;
            List<String> aliases1 = anotherReg.nameAliases;
            if (! PicoUtils.eqCollection(aliases0, aliases1)) {
               return false;
            }

            // ...nor the qualifiers
            if (!PicoUtils.eqCollection(qualifiers, anotherReg.qualifiers)) {
               return false;
            }
         }
         // Matching names, aliases and qualifiers are necessary but not sufficient here, because
         // the final answer comes from the superclass. Objects that are not registrations also go
         // straight to it.
         return super.equals(another);
      }
   }

   protected class ExternalizedDynamicService<T>
   extends PrivateRegistration<T>
   implements DynamicIdentity
   {

      /**
       * Creates a registration for a dynamic instance, held strongly when
       *  managed and weakly otherwise.
       *
       * @param service  The locally registered instance.
       * @param serviceRanking The service ranking.
       * @param runLevel The run level.
       * @param passManagement True to have the registry own the lifecycle of this instance.
       *  When false, all lifecycle events and any release status is managed by the client.
       * @param providerConfig
       */
      private ExternalizedDynamicService(
         T service,
         String name,
         List<String> aliases,
         Set<String> contracts,
         Set<String> qualifiers,
         int serviceRanking,
         int runLevel,
         boolean passManagement,
         Object providerConfig)
      {
         super(
            (passManagement)
               ? new SimpleReferenceWriteable(service)
               : new WeakReference(service),
            classOf(service),
            name,
            listWith(aliases),
            hashSetWith(contracts),
            hashSetWith(qualifiers), serviceRanking, runLevel, passManagement,
            providerConfig);
      }

      /**
       * @return The instance, or it's default type name if no instance exists,
       *    or null if neither a type nor an instance exists.
       */
      @Override
      public String toString() {
         WeakReference<T> service = _get();

         Object instance = service.get();
         if (null == instance) {
            Class<?> type = getType();
            return (null == type)
               ? null
               : type.toString();
         }
         return instance.toString();
      }

      @Override
      public boolean equals(Object another) {
         if (this == another) {
            return true;
         } else if (another instanceof PrivateRegistration){
            PrivateRegistration<?> anotherReg = (PrivateRegistration<?>) another;
            // Names, aliases and qualifiers must match

            String name0 = name;
            String name1 = anotherReg.name;
            if (! PicoUtils.eq(name0,name1)) {
               return false;
            }

            List<String> aliases0 = nameAliases;
            List<String> aliases1 = anotherReg.nameAliases;
            if (! PicoUtils.eqCollection(aliases0, aliases1)) {
               return false;
            }

            // ...nor the qualifiers
            if (! PicoUtils.eqCollection(qualifiers, anotherReg.qualifiers)) {
               return false;
            }

            Type type  = getType();
            Type oType = anotherReg.getType();

            // If we have a type, it decides
            if (null != type) {
               if (type != oType) {
                  return false;
               }
               return true;
            }

            if (another instanceof ExternalizedDynamicService) {
               Object t   = softGet();
               Object ot  = anotherReg.softGet();
               // Two live dynamic instances do not match
               if (null != t && null != ot) {
                  return false;
               }
            } else {
               // If we have a type, then it must match this for equivalence here
               if (null != type && type != oType) {
                  return false;
               }
            }

            // As long as at least one contract matches, we accept the service.
            Set<String> contracts = anotherReg.getContracts();
            // One shared contract is enough. For example, contracts {"x.Api"} match another
            // registration whose type name is "x.Api", or whose contracts include "x.Api". Empty
            // contracts never match.
            for(String contract : getContracts())
            {
               String typeName = (null == anotherReg.getType()) ? null : anotherReg.getType().getName();
               if (PicoUtils.eq(typeName, contract) || contracts.contains(contract)) {
                  return true;
               }
            }
         }
         return false;
      }

      /**
       * @return The held instance, or <tt>null</tt> if it was released or collected.
       */
      @Override
      public T softGet() {
         WeakReference<T> service = _get();
         return service.get();
      }

      /**
       * Returns the weak reference held, or wraps a strong reference in a
       *  weak reference view that delegates to it.
       */
      private WeakReference<T> _get() {
         // This gives one WeakReference view over both holders. For a strong holder, clear()
         // empties the holder rather than the view. A new view is built on every call.
         final T t = (T) super.get();
         return (t instanceof WeakReference)
            ? (WeakReference<T>) super.get()
            : new WeakReference<T>(t) {
                  @Override
                  public void clear() {
                     ((SimpleReferenceWriteable<T>) t).set(null);
                  }

                  @Override
                  public T get() {
                     return ((SimpleReferenceWriteable<T>) t).get();
                  }
            };
      }

      @Override
      public T get() {
         WeakReference<T> service = _get();
         T t = service.get();
         // The held object may itself be a registration. It is activated and initialized only when
         // it has no instance yet.
         if (t instanceof Registration) {
            Object realService = ((Registration) t).softGet();
            if (null == realService) {
               t = (T) ((Registration) t).get();
               PicoServices.this.initialize(t);
            } else {
               t = (T) realService;
            }
         }
         return t;
      }

      /**
       * Clears the held instance; if managed, {@link #preDestroy()} and {@link #close()} occur.
       * Future access to {@link #get()} and {@link #softGet()} will
       *   be unsuccessful.
       */
      @Override
      public void release() {
         // The instance is read before clearing so that the lifecycle callbacks still receive it.
         // A collected weak instance arrives as null, and the callbacks then do nothing.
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

      @Override
      public void close() throws IOException {
         if (weOwnLifecycle) {
            T service = _get().get();
            PicoServices.this.close(service);
         }
      }

      /**
       * Replaces the held instance. A registration replacement also merges its
       *   type, name, aliases, contracts and qualifiers into this one; any other
       *   object is held weakly and not managed.
       *
       * @param object The replacement instance or {@link Registration}.
       *
       * @return Always <tt>true</tt>.
       */
      @Override
      public boolean replaceWith(Object object)
      {
         assert null != object;
         if (PrivateRegistration.class.isInstance(object)) {
            PrivateRegistration ref = PrivateRegistration.class.cast(object);
            // Replacing a registration with the same instance changes nothing, not even the names
            // or contracts.
            if (ref.softGet() != softGet()) {
               // The old instance is released first, with its lifecycle callbacks if it is owned.
               release();
               if (WeakReference.class.isInstance(ref.softGet())) {
                  t = new WeakReference<T>((T)ref.softGet());
               } else {
                  t = new SimpleReferenceWriteable((T)ref.softGet());
               }
               // Ownership is taken only when the replacement carries no instance.
               weOwnLifecycle = (null == ref.softGet());
               clazz = ref.getType();
               // Contracts, aliases and qualifiers are merged into the existing sets. The type and
               // name are overwritten.
               contracts.addAll(ref.getContracts());
               name = ref.getName();
               nameAliases.addAll(ref.getNameAliases());
               qualifiers.addAll(ref.getQualifiers());
           }
         } else {
            release();
            assert WeakReference.class == t.getClass();
            // Any object other than a registration is held weakly and never managed by the
            // registry.
            t = new WeakReference<T>((T)object);
            weOwnLifecycle = false;
         }
         return true;
      }

      @Override
      public boolean isDynamic() {
         return true;
      }
  }

   protected static class SI implements ServiceInfo
   {
      private final PrivateRegistration<?> ref;

      private SI(PrivateRegistration<?> ref) {
         this.ref = ref;
      }

      @Override
      public int hashCode() {
         // Equality and hashing delegate to the registration, so two infos for one ref are equal.
         return (null == ref) ? 0 : ref.hashCode();
      }

      @Override
      public boolean equals(Object another) {
         if (! (another instanceof SI)) {
            return false;
         }
         return PicoUtils.eq(ref, ((SI) another).ref);
      }

      /**
       * @return  The registration, its name and its aliases, or "&lt;null&gt;".
       */
      @Override
      public String toString() {
         return (null == ref)
            ? "<null>"
            : (ref.toString() + "; name=" + getName() + "; aliases=" + getNameAliases());
      }

      /**
       * @return  Whether a registration is present.
       */
      @Override
      public Boolean exists() {
         return null != ref;
      }

      /**
       * @return  true if the instance for this service exists.
       */
      @Override
      public Boolean isActive() {
         return (null != ref) && isRefActive(ref);
      }

      @Override
      public boolean isDynamic() {
         return (null != ref) && isRefDynamic(ref);
      }

      @Override
      public String getName() {
         return (null == ref) ? null : ref.getName();
      }

      @Override
      public List<String> getNameAliases() {
         return (null == ref) ? null : ref.getNameAliases();
      }

      @Override
      public Set<String> getQualifiers() {
         return (null == ref) ? null : ref.getQualifiers();
      }

      @Override
      public Set<String> getContracts() {
         return (null == ref) ? null : ref.getContracts();
      }

      @Override
      public String getTypeName() {
         return (null == ref) ? null : ref.getType().getName();
      }

      @Override
      public int getServiceRanking() {
         return (null == ref) ? 0 : ref.getServiceRanking();
      }

      @Override
      public int getRunLevel() {
         return (null == ref) ? 0 : ref.getRunLevel();
      }

      /**
       * @return  Indicates whether or not this is specified to invoke lifecycle
       *     and state changes of the instance.
       */
      @Override
      public Boolean isManaged() {
         return (null == ref) ? false : ref.isManaged();
      }


      @Override
      public boolean isConfigDriven() {
         return (null != getProviderConfiguration());
      }

      @Override
      public Object getProviderConfiguration() {
         return (null == ref) ? null : ref.getProviderConfiguration();
      }

      @Override
      public String getDescription()
      {
         StringBuilder sb = new StringBuilder(128);
         boolean isActive = isRefActive(ref);
         if (null == ref.getType()) {
            sb.append("<null --- placeholder only>");
            return sb.toString();
         }
         sb.append(ref.getType().getName());
         sb.append("@");
         // The identity hash tells instances apart even when their toString() values are equal.
         sb.append(isActive ? Integer.toHexString(System.identityHashCode(ref.get())) : "notActive");
         String name = getName();
         if (null != name) {
            sb.append("; name=").append(name);
         }
         List<String> nameAliases = getNameAliases();
         if (null != nameAliases && ! nameAliases.isEmpty()) {
            sb.append("; nameAliases=").append(nameAliases);
         }
         if (isActive) {
            String toString = String.valueOf(ref.get());
            String id = sb.toString();
            // The instance's toString() is appended only when it adds something beyond the
            // identifier built so far.
            if (! PicoUtils.eq(id, toString)) {
               sb.append("; toString='").append(ref.get()).append("'");
            }
         }
         PicoProviderHelper helper = PicoProviderHelper.getInstance();
         Object pc = ref.getProviderConfiguration();
         // Without provider configuration, a service is described either as @Singleton or as a
         // programmatically registered singleton.
         if (null == pc) {
            sb.append(helper.isSingletonService(ref.getType()) ? "; @Singleton" : "; programmatically registered singleton");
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

}
