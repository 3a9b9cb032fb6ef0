package com.priraro.core;

import com.priraro.api.MagnetUri;
import com.priraro.common.MVMap;
import com.priraro.common.NanoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.config.spi.OmniServiceProvider;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Event;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.RequiredService;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServicesEventPublisher;
import com.priraro.core.api.Shutdown;
import com.priraro.core.inject.CoreInjector;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.spi.ExceptionObserver;
import com.priraro.spi.PlatformProvider;
import com.priraro.spi.ServiceProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * Base implementation of {@code LifecycleServices}.
 */
public class NanoLifecycle extends PicoLifecycle implements ServicesEventPublisher {
    /**
     * The reserved id (username) for the system id/user.
     */
    public static final String SYSTEM_USER = "system";

    /**
     * Last event passed to notify; stop reads it so that after ABORTED no STOPPED event is sent
     * and services.reset is skipped.
     */
    protected Event lastEvent;

    /**
     * Phases passed to handleCommandLine: Init before any wiring, PreStartup after injection,
     * PostStarted after the PostStarted services have run.
     */
    enum Phase {
        Init, PreStartup, PostStarted
    }

    /**
     * Holder class: INSTANCE is built on the first getSystemEntity call, and the JVM runs class
     * initialization only once.
     */
    private static class SYSTEM_ENTITY {
        private static final MagnetUri INSTANCE = getSystemUser();

        private static MagnetUri getSystemUser() {
            return MagnetUri.create("users", "user", SYSTEM_USER, "0");
        }
    }

    /**
     * Lock key from services.lock(); start returns it, stop and replace need it, and it is null
     * again after unlockServices.
     */
    private Object key;

    @Inject
    public NanoLifecycle(ServicesControlTemplate services, Preferences opts) {
        super(services, opts);
        reset();
    }

    @Override
    public synchronized void reset() {
        super.reset();
        // Registers CoreContextService only when no ContextService exists, so repeated resets
        // never add a second one.
        if(services.internalLookup(ContextService.class, true).isEmpty()) {
            services.register(new CoreContextService());
        }
    }
    /**
     * Start the services kernel.
     * @param runAtInit - this {@code Runnable} is invoked early on
     * in the start process, before providers are wired.
     * Null if not wanted.
     * @param runBeforeStartup - this {@code Runnable}
     * is invoked after post-construction and before startups are handled.
     * Null if not wanted.
     * @param args - to the kernel
     * @return the key
     * @see com.priraro.core.spi.ServicesControlTemplate#lock()
     */
    @Override
    public synchronized Object start(Runnable runAtInit, Runnable runBeforeStartup, String[] args) {
        // Elapsed time is recorded for normal and aborted starts but not when start throws, and it
        // excludes the PostStarted phase.
        final long st = System.currentTimeMillis();
        // Runs before the try, so a failure here is neither reported to ExceptionObservers nor
        // followed by unlockServices.
        lockServices();

        NanoLogMessages log = CoreServices.LAZY.LOG;
        try {
            reset();
            if(null != runAtInit) {
                runAtInit.run();
            }
            notify(Event.STARTING, null);
            registerSystemUser();
            // False from any handleCommandLine phase aborts the start; the default hook always
            // returns true.
            boolean cont = handleCommandLine(Phase.Init, args);
            if(cont) {
                log.starting();
                wireNonConfiguredProviders(log);
                wireServiceMesh(log);
                // Wiring, self-registration and injection must finish before post-construction and
                // startups, which expect injected services.
                registerFullSelf();
                handleInjection();
                cont = handleCommandLine(Phase.PreStartup, args);
                if(cont) {
                    postConstructAll();
                    if(null != runBeforeStartup) {
                        runBeforeStartup.run();
                    }
                    handleStartups(log);
                    handleNonOptionals(log);
                }
            }
            TimeCheck.recordElapsed("kernel.start", System.currentTimeMillis() - st);

            // notify(ABORTED) sets lastEvent, so the stop below skips stopServices.
            if(!cont) {
                log.aborting(null);
                notify(Event.ABORTED, null);
                stop(key);
            } else {
                // Ready is set before PostStarted services run and is cleared again on abort
                // before stop, so stop sees a not-ready kernel.
                services.setReady(key, true);
                log.startingFinished();
                cont = handlePostStarted(log, args);
                if(cont) {
                    notify(Event.STARTED, null);
                } else {
                    log.aborting(null);
                    notify(Event.ABORTED, null);
                    services.setReady(key, false);
                    stop(key);
                }
            }
            return key;
        } catch(Throwable e) {
            // registered ExceptionObservers are told about the failure before it is rethrown
            log.aborting(e);
            // notifyObservers swallows its own failures, so the original throwable is always the
            // one rethrown.
            notifyObservers(e);
            // Afterwards this.key is null, so a later stop with the returned key fails with
            // IllegalArgumentException.
            unlockServices();
            if(RuntimeException.class.isInstance(e)) {
                throw(RuntimeException.class.cast(e));
            }
            // Checked exceptions and Errors are wrapped; RuntimeExceptions pass through unchanged.
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Each observer is isolated: one that throws doesn't stop the others, and a failing lookup is
     * swallowed too.
     */
    protected void notifyObservers(Throwable e) {
        try {
            final List<Reference<ExceptionObserver>> observers = services.lookup(ExceptionObserver.class);
            for(Reference<ExceptionObserver> ref : observers) {
                ExceptionObserver observer = ref.get();
                try {
                    observer.onException(e);
                } catch(Throwable t) {
                    CoreServices.LAZY.LOG.swallowing(t);
                }
            }
        } catch(Throwable t) {
            CoreServices.LAZY.LOG.swallowing(t);
        }
    }

    protected void postConstructAll() {
        services.postConstructAll();
    }

    protected void registerSystemUser() {
        // Registered before the Init command-line phase, so the system user exists even when the
        // start aborts there.
        Reference<?> ref = services.register(getSystemEntity(), SYSTEM_USER, null, null, null, false, null, false, Boolean.FALSE);
        assert null != ref;
    }

    protected void handleInjection() {
        services.handleInjection();
    }

    protected void registerFullSelf() {
        services.registerFullSelf();
    }

    /**
     * This is invoked at the very beginning of the {@code start(...)} process.
     * It locks the services, keeping the key, marks them as not ready and
     * makes them read only to prevent any unanticipated updating transactions.
     */
    protected void lockServices() {
        // Locking is done first, then the services become read-only until unlocked or reset.
        NanoUtils.assertNotReadOnly(services);
        key = services.lock();
        services.setReady(key, false);
        services.setReadOnly();
    }

    protected void unlockServices() {
        services.unlock(key);
        key = null;
    }

    /**
     * @return the injector - create one if not present
     */
    @Override
    public Injector getInjector() {
        // Creates and registers a CoreInjector only when the services hold none; later calls
        // return the registered one.
        Injector injector = services.getInjector();
        if(null == injector) {
            injector = new CoreInjector(services);
            Reference<?> ref = services.register(injector);
            assert null != ref;
        }
        return injector;
    }

    /**
     * Hook called once per Phase; return false to abort the start.
     */
    protected boolean handleCommandLine(Phase initPhase, String[] args) {
        return true;
    }
    /**
     * Stop the services kernel: handle shutdowns, pre-destroy and close the services.
     * @param key - the key returned from {@code start(...)}
     */
    @Override
    public synchronized void stop(Object key) {
        // Identity comparison: the caller must pass the exact object start returned.
        if(key != this.key) {
            throw new IllegalArgumentException();
        }

        /* still in the latch?
         * synchronization by this method and its ilk means only
         * the first caller per stop->reset()-> start lifecycle
         * will participate.
         */
        if(1L == shutdownLatch.getCount()) {
            // Read before notify(STOPPING) overwrites lastEvent, so the check below still sees
            // whether the start was aborted.
            Event lastEvent = this.lastEvent;
            CoreServices.LAZY.LOG.stopping();
            notify(Event.STOPPING, null);

            // isReady() is taken before readiness is cleared, so shutdowns are NORMAL only for a
            // kernel that finished starting.
            handleShutdowns(isReady(), CoreServices.LAZY.LOG);
            if(isReady()) {
                assert null != key;
                services.setReady(key, false);
            }
            preDestroyAll();
            closeAll();
            stopConfiguredProviders();
            if(Event.ABORTED != lastEvent) {
                stopServices(key);
            }
            super.stop(key);
            CoreServices.LAZY.LOG.stoppingFinished();
        }
    }

    protected void stopServices(Object key) {
        // Sends STOPPED before reset, while the services can still receive it.
        assert key == this.key;
        notify(Event.STOPPED, null);
        services.reset();
    }

    protected void stopConfiguredProviders() {
        // no-op
    }

    protected void preDestroyAll() {
        services.preDestroyAll();
    }

    protected void closeAll() {
        services.closeAll();
    }
    /**
     * Process {@code Startup} implementing services.
     * @param log - the message log to use
     */
    protected void handleStartups(NanoLogMessages log) {
        log.initializingStartups();
        handleStartups();
    }
    /**
     * Create a map keyed by the run level of a service containg references to
     * instances for that run level.
     * @param <T> - the type in the list
     * @param refs - a list of service references
     * @param ascending - if false, run levels are negated
     * @return - the mapping
     */
    protected <T> Map<Integer, List<Reference<T>>> sortByRunLevel(List<Reference<T>> refs, boolean ascending) {
        // TreeMap iterates keys in ascending order; negating gives descending order. Run levels 1,
        // 5, 10 with ascending false become -10, -5, -1 and are visited as 10, 5, 1. Within one
        // level the input order is kept. Integer.MIN_VALUE negates to itself, so it comes first
        // either way.
        final Map<Integer, List<Reference<T>>> map = new TreeMap<>();
        for(Reference<T> ref : refs) {
            final ServiceInfo serviceInfo = services.getServiceInfo(ref);
            int runLevel = ascending ? serviceInfo.getRunLevel() : -serviceInfo.getRunLevel();
            List<Reference<T>> list = map.get(runLevel);
            if(list == null) {
                list = new ArrayList<>();
                map.put(runLevel, list);
            }
            list.add(ref);
        }
        return map;
    }
    /**
     * Initialize those services that implement the {@code PostStarted}
     * interface.
     * @param log - the message log to use
     * @param args - to the kernel
     * @return true iff start should continue
     */
    protected boolean handlePostStarted(NanoLogMessages log, String[] args) {
        log.initializingPostStarted();
        final List<Reference<PostStarted>> ilist = services.internalLookup(PostStarted.class, true);
        // PostStarted services run from the highest run level down.
        final Map<Integer,List<Reference<PostStarted>>> runLevels = sortByRunLevel(ilist, false);
        for(List<Reference<PostStarted>> list : runLevels.values()) {
            for(Reference<PostStarted> ref : list) {
                final ServiceInfo si = services.getServiceInfo(ref);
                // Only active services get postStarted() here; inactive ones are merely fetched.
                if(si.isActive()) {
                    ref.get().postStarted();
                } else {
                    // trigger automatic activation
                    ref.get();
                }
            }
        }

        return handleCommandLine(Phase.PostStarted, args);
    } 

    /**
     * Invokes {@code preShutdown} on every accepted {@code Shutdown} service;
     * the service named "final" is handled last.
     * @param normalShutdown - true for a normal shutdown, false for an aborted one
     * @param log - the msgs log to use
     */
    protected void handleShutdowns(boolean normalShutdown, NanoLogMessages log) {
        log.initializingShutdowns();
        final NanoProviderHelper helper = NanoProviderHelper.getInstance();
        // Plain lookup order, not run level; only the "final" service is moved to the end.
        List<Reference<Shutdown>>list = services.internalLookup(Shutdown.class, false);
        for(Reference<Shutdown> shutdown : list) {
            if(acceptShutdown(shutdown)) {
                final String name = helper.bestNameOf(shutdown);
                // the service named "final" is handled after the loop
                if(!NanoUtils.eq("final", name)) {
                    Shutdown s = shutdown.get();
                    if(null != s) {
                        s.preShutdown(normalShutdown ? Shutdown.Type.NORMAL : Shutdown.Type.ABORTED);
                    }
                }
            } else {
                CoreServices.LAZY.LOG.skippingShutdown(shutdown);
            }
        }
        // Looked up again by name because the loop skips it; a null reference or a rejected
        // service is passed over without logging here.
        final Reference<Shutdown> shutdown = services.lookup(Shutdown.class, "final", false);
        if(null != shutdown && acceptShutdown(shutdown)) {
            Shutdown s = shutdown.get();
            if(null != s) {
                s.preShutdown(normalShutdown ? Shutdown.Type.NORMAL : Shutdown.Type.ABORTED);
            }
        }
    }
    /**
     * Determine whether a shutdown reference should be honored:
     * either the service is active, or its type does not implement
     * {@code PostConstruct}.
     * @param shutdownRef - holds interface
     * @return true iff should shutdown
     */
    protected boolean acceptShutdown(Reference<Shutdown> shutdownRef) {
        // An inactive service whose type implements PostConstruct is treated as not started and
        // skipped; an inactive service without PostConstruct is accepted. A null type is rejected.
        final ServiceInfo si = services.getServiceInfo(shutdownRef);
        if(si.isActive()) {
            return true;
        }

        final Class<?> c = shutdownRef.getType();
        if(null != c) {
            if(!PostConstruct.class.isAssignableFrom(c)) {
                return true;
            }
        }
        return false;
    }
    /**
     * If enabled (by options) then checks that every {@code RequiredService}
     * has already been looked up or is active, and fails otherwise.
     * @param log - the msg log to use
     */
    protected synchronized void handleNonOptionals(NanoLogMessages log) {
        // Fails on the first RequiredService that is neither already looked up nor active; start's
        // catch then reports the exception and unlocks.
        if(opts.shouldEnforceNonOptionals()) {
            assert services.isReadOnly();

            final Collection<Reference<RequiredService>> nos = services.internalLookup(RequiredService.class, true);
            for(Reference<RequiredService> ref : nos) {
                boolean lookedUp = services.alreadyLookedUp(ref);
                if(!lookedUp) {
                    boolean isActive = services.getServiceInfo(ref).isActive();
                    if(!isActive) {
                        throw new PlatformRuntimeException(ref + " is expected to be in use as a required service, but is found not to be in use yet");
                    }
                }
            }
        }
    }
    /**
     * If the service system supports event publication, then 
     * this method will send it to the services using the appropriate constant.
     * @param evt - the {@code Event} 
     * @param ref - target (possibly null)
     */
    @Override
    public void notify(Event evt, Reference<?> ref) {
        // Recorded even when the services cannot publish events, because stop depends on it.
        lastEvent = evt;
        if(ServicesEventPublisher.class.isInstance(services)) {
            ServicesEventPublisher.class.cast(services).notify(evt, ref);
        }
    };

    /**
     * @return the system level user entity
     */
    public MagnetUri getSystemEntity() {
        return SYSTEM_ENTITY.INSTANCE;
    }

    /**
     * Wire in simple singleton providers whose types implement {@code PlatformProvider}
     * and that are not already known to the configuration sub-system.
     * A provider annotated with {@code ConfiguredBy} that the configuration
     * sub-system did not find causes a failure.
     * @param log - logging reference to use
     */
    protected void wireNonConfiguredProviders(NanoLogMessages log) {
        log.loadingNonConfiguredSingletonProviders();
        NanoProviderHelper helper = NanoProviderHelper.getInstance();
        // Copied into a HashSet for fast contains checks over every loaded class.
        Set<Type> cfgBasedProviders = new HashSet<>(helper.getAvailableProviderTypes());
        Collection<Class<?>> sl = CoreServices.env.serviceClassLoader(null, PlatformProvider.class.getName());
        for(Class<?> c : sl) {
            if(!cfgBasedProviders.contains(c)) {
                ConfiguredBy cb = c.getAnnotation(ConfiguredBy.class);
                // A ConfiguredBy class missing from the configuration sub-system aborts the start
                // instead of being activated without configuration.
                if(null != cb) {
                    throw new PlatformRuntimeException("configuration sub-system should have found configurable service: " + c);
                } else {
                    Object provider = services.simpleActivate(c);
                    Set<String> contracts = helper.contractsOf(c);
                    log.loadingNonConfiguredSingletonProvider(c, contracts);
                    String name = helper.simpleNameOf(c);
                    List<String> aliases = helper.aliasNamesOf(c);
                    // Registered with its contracts, simple name and aliases so that
                    // gatherUnconfiguredProviders can find it in the wiring step that follows.
                    services.register(provider, name, aliases, contracts, null, false, null, false, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Gathers the unconfigured and configured service providers per API type,
     * creates the aggregates for them and hands the resulting pipelines
     * to the services as service mesh templates.
     * @param log - logging facility
     */
    protected void wireServiceMesh(NanoLogMessages log) {
        // Maps each API class to its providers keyed by SPI class; unconfigured providers are
        // gathered before configured ones.
        HashMap<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi = new HashMap<>();
        log.startingWiringServiceProviders();
        gatherUnconfiguredProviders(log, apiToSpi);
        gatherConfiguredProviders(log, apiToSpi);
        int aggregates = createAggregates(log, apiToSpi);

        services.setServiceMeshTemplates((Map)apiToSpi);
        log.magnetApiSubSystemsWired(aggregates);
    }

    protected int createAggregates(NanoLogMessages log, Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi) {
        int aggregates = 0;
        // Pipeline of every provider, given to each factory call; it gets no aggregate of its own
        // and is null if no provider offers OmniServiceProvider.
        final MVMap<Class<? extends ServiceProvider>, Object> allSpPipeline = apiToSpi.get(OmniServiceProvider.class);
        final Reference<ContextService> ctxSvcRef = services.lookupFirst(ContextService.class, false);
        final ContextService ctxService = null == ctxSvcRef ? null : ctxSvcRef.get();

        final Injector injector = getInjector();
        final AggregateFactory aFactory = getAggregateFactory();
        for(Map.Entry<Class<?>,MVMap<Class<? extends ServiceProvider>, Object>> entry : apiToSpi.entrySet()) {
            final Class<?> apiClass = entry.getKey();
            if(OmniServiceProvider.class != apiClass) {
                // Fresh holder per API; if the factory leaves it unset, a null ranking is passed
                // to register.
                final SimpleReferenceWriteable<Integer> serviceRankingRef = new SimpleReferenceWriteable<Integer>();
                Map<?, Reference<?>> aggregateMap = createAggregateColl(serviceRankingRef, aFactory, injector, ctxService, apiClass, entry.getValue(), allSpPipeline);
                // each aggregate is either newly registered or replaces the reference it supersedes
                if(null != aggregateMap) {
                    for(Map.Entry<?, Reference<?>> e : aggregateMap.entrySet()) {
                        Object replacementAggregate = e.getKey();
                        Reference<?> replaced = e.getValue();
                        if(null == replaced) {
                            services.register(replacementAggregate, null, null, Collections.singleton(apiClass.getName()), null, false, serviceRankingRef.get(), false, Boolean.TRUE);
                        } else {
                            // Replacing needs the lock key held since lockServices.
                            services.replace(key, replaced, replacementAggregate);
                        }
                        log.magnetApiServiceMeshWired(replacementAggregate);
                        // Counts aggregates, not APIs; one API can add several.
                        ++aggregates;
                    }
                }
            }
        }
        return aggregates;
    }

    /** 
     * Create an aggregate map for an API type from the factory.
     * @param serviceRankingRef - to be populated - not used by all factories
     * @param aFactory - the factory used
     * @param injector - the injector 
     * @param ctxService - the context service if there is one
     * @param apiClass - the class object 
     * @param pipeline - the pipeline for that API type
     * @param allSpPipeline -  the complete pipeline in case a provider needs access to all services
     * during its construction.
     * @return a map of aggregates to the references they replace (null for none), or null
     */
    protected Map<?, Reference<?>> createAggregateColl(SimpleReferenceWriteable<Integer> serviceRankingRef, final AggregateFactory aFactory, final Injector injector, final ContextService ctxService,
            final Class<?> apiClass, MVMap<Class<? extends ServiceProvider>, Object> pipeline, final MVMap<Class<? extends ServiceProvider>, Object> allSpPipeline) {
        final Map<?, Reference<?>> aggregates = aFactory.create(services, injector, ctxService, serviceRankingRef, apiClass, pipeline, allSpPipeline);
        return aggregates;
    }

    /**
     * Locate the {@code AggregateFactory} in scope and if not present, register the 
     * default {@code SpiToApiAggregateFactory} version.
     * @return the factory to use
     */
    protected synchronized AggregateFactory getAggregateFactory() {
        Reference<AggregateFactory> aFactory = services.lookupFirst(AggregateFactory.class, false);
        // A reference whose get() returns null counts as absent, and the default factory is
        // registered instead.
        if(null != aFactory && null != aFactory.get()) {
            return aFactory.get();
        }

        AggregateFactory factory = new SpiToApiAggregateFactory();
        services.register(factory);
        return factory;
    }

    /**
     * Collect all registered services that implement {@code ServiceProvider},
     * visiting each reference only once.
     * @param log - to use
     * @param apiToSpi - the map to populate
     */
    protected void gatherUnconfiguredProviders(NanoLogMessages log, Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi) {
        // A reference listed under several contract/name keys is gathered only once.
        final Set<Object> processed = new HashSet<>();
        final MVMap<String, Reference<?>> servicesByTypeAndName = services.getServicesByTypeAndName();
        for(String mangledContract : servicesByTypeAndName.keySet()) {
            List<Reference<?>> serviceRefs = servicesByTypeAndName.get(mangledContract);
            for(Reference<?> ref : serviceRefs) {
                if(!processed.contains(ref)) {
                    gatherServiceProviders(apiToSpi, ref);
                    processed.add(ref);
                }
            }
        }
    }
    /**
     * Place the instance into the appropriate buckets 
     * based on introspection of the contracts it has implemented.
     * @param apiToSpi - the pipeline creation map
     * @param ref - the {@code Reference} to add
     */
    @SuppressWarnings("unchecked")
    protected void gatherServiceProviders(Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi, Reference<?> ref) {
        final Class<?> type = ref.getType();
        // ServiceProvider itself is excluded; only its subtypes qualify.
        if(null != type && ServiceProvider.class != type && ServiceProvider.class.isAssignableFrom(type)) {
            final NanoProviderHelper helper = NanoProviderHelper.getInstance();
            // get() may activate the provider during wiring.
            final Object service = ref.get();
            final Map<Class<?>,Set<Class<?>>> caps = helper.providerContractCapabilitiesOf(service);
            for(Class<?> magnetApi : caps.keySet()) {
                MVMap<Class<? extends ServiceProvider>, Object> perApi = apiToSpi.get(magnetApi);
                for(Class<?> magnetSpi : caps.get(magnetApi)) {
                    // The per-API map is created only for a non-null SPI, so an API whose SPIs are
                    // all null gets no entry.
                    if(null != magnetSpi) {
                        if(null == perApi) {
                            perApi = new MVMap<>(false); // non-concurrent
                            apiToSpi.put(magnetApi, perApi);
                        }
                        perApi.addIfAbsent((Class<? extends ServiceProvider>) magnetSpi, service);
                    }
                }
            }
          }
    }
    /**
     * Hook for subclasses to add configured providers to the pipeline map;
     * does nothing by default.
     * @param log - used for logging
     * @param apiToSpi - the map to populate for aggregates
     */
    protected void gatherConfiguredProviders(NanoLogMessages log, Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi) {
    }
}
