/*
 * Drives start-up and shutdown of the service registry held in the inherited services template.
 * start locks the registry, resets it and registers a system user. It then wires class-path
 * providers that configuration did not supply and builds per-API aggregates from service
 * providers. After that it runs injection, post-construct, startups, the required-service check
 * and PostStarted hooks, and command-line hooks can abort between these phases. The lock key kept
 * from start must be passed back to stop, which runs Shutdown hooks (the one named "final" last),
 * pre-destroy and close. stop clears the registry unless the last event was ABORTED, and every
 * event is recorded and forwarded when the template also publishes events.
 */
package com.priraro.core;

import com.priraro.api.MagnetUri;
import com.priraro.common.MVMap;
import com.priraro.common.NanoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.common.Environment;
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
import com.priraro.core.spi.ServiceProvider;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.core.spi.UnavailableException;
import com.priraro.spi.ExceptionObserver;
import com.priraro.spi.PlatformProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * Nano-Magnet variant of the lifecycle manager.
 * It wires the non-configured providers and the magnet API service mesh, and registers the core context service
 * when none is present.
 */
public class NanoLifecycle extends PicoLifecycle implements ServicesEventPublisher {

    /**
     * Used both as the registration name of the system entity and as the user part of its
     * MagnetUri.
     */
    public static final String SYSTEM_USER = "system";

    /**
     * Passed to handleCommandLine: Init before any wiring, PreStartup after injection, PostStarted
     * after the PostStarted hooks.
     */
    enum Phase {Init, PreStartup, PostStarted};

    /**
     * Nested holder, so the MagnetUri is built when getSystemEntity first reads INSTANCE, not when
     * NanoLifecycle is loaded.
     */
    private static class SYSTEM_ENTITY {
        private static final MagnetUri INSTANCE = getSystemUser();

        private static MagnetUri getSystemUser() {
            return MagnetUri.create("users", "user", SYSTEM_USER, "0");
        }
    }

    /**
     * stop reads this to tell an aborted start apart and then skips stopServices.
     */
    protected Event lastEvent;
    /**
     * Set by lockServices and cleared by unlockServices; stop compares the caller's key with it by
     * identity.
     */
    private Object key;  // used during start-up and shutdown to make sure we are not stopping what we don't start.

    /**
     * reset runs at once, so a ContextService is registered before start is ever called.
     */
    @Inject
    public NanoLifecycle(ServicesControlTemplate services, Preferences opts) {
        super(services, opts);
        reset();
    }

    @Override
    public synchronized void reset() {
        // A CoreContextService is added only when the lookup finds none, so repeated resets do not
        // stack context services.
        super.reset();
        if (services.internalLookup(ContextService.class, true).isEmpty()) {
            services.register(new CoreContextService());
        }
    }

    @Override
    public synchronized Object start(Runnable runAtInit, Runnable runBeforeStartup, String[] args) {
        long st = System.currentTimeMillis();
        // Locking comes before reset, so the registry stays not ready and read-only for the whole
        // sequence.
        lockServices();
        NanoLogMessages log = CoreServices.LAZY.LOG;
        boolean cont;
        try {
            reset();

            if (null != runAtInit) {
                runAtInit.run();
            }

            // STARTING is sent after runAtInit, so that callback runs before any listener sees the
            // event.
            notify(Event.STARTING, null);

            // Registered before the Init check, so the system user exists even if the command line
            // aborts there.
            registerSystemUser();
            cont = handleCommandLine(Phase.Init, args);
            if (cont) {

                log.starting(Environment.getInstance().getMode());

                // Non-configured providers must be in the registry first, because wireServiceMesh
                // collects service providers from it.
                wireNonConfiguredProviders(log);
                wireServiceMesh(log);

                /**
                 * Here we register everything - the entire component set is in place including any configured services.
                 */
                registerFullSelf();

                handleInjection();

                // Returning false here skips post-construct, runBeforeStartup, startups and the
                // required-service check.
                cont = handleCommandLine(Phase.PreStartup, args);
                if (cont) {

                    /**
                     * We do post construct here in order to account for any dependencies - configured, wired or odd ball.
                     */
                    postConstructAll();
                    if (null != runBeforeStartup) {
                        runBeforeStartup.run();
                    }

                    handleStartups(log);

                    // Runs after startups, so services that startup code looked up count as in
                    // use.
                    handleNonOptionals(log);
                }
            }
            // The recorded time excludes the PostStarted phase.
            TimeCheck.recordElapsed("kernel.start", System.currentTimeMillis() - st);
            // On this path ready is still false from lockServices, so stop passes the ABORTED
            // shutdown type, and lastEvent is ABORTED, so the registry is not cleared.
            if (!cont) {
                log.aborting(null);
                notify(Event.ABORTED, null);
                stop(key);
            } else {
                // Ready is set before the PostStarted hooks run. If they abort, readiness is
                // cleared again before stop, so Shutdown services get the ABORTED type.
                services.setReady(key, true);
                log.startingFinished();

                cont = handlePostStarted(log, args);
                if (cont) {
                    notify(Event.STARTED, null);
                } else {
                    log.aborting(null);
                    notify(Event.ABORTED, null);
                    services.setReady(key, false);
                    stop(key);
                }
            }
            return key;
        } catch (Throwable e) {
            log.aborting(e);
            notifyObservers(e);
            unlockServices();
            if (RuntimeException.class.isInstance(e)) {
                throw RuntimeException.class.cast(e);
            }
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Each observer failure is logged and swallowed, so one observer cannot keep the others from
     * being told or replace the exception start rethrows.
     */
    protected void notifyObservers(Throwable e) {
        try {
            List<Reference<ExceptionObserver>> observers = services.lookup(ExceptionObserver.class);
            for (Reference<ExceptionObserver> ref : observers) {
                ExceptionObserver observer = ref.get();
                try {
                    observer.onException(e);
                } catch (Throwable t) {
                    CoreServices.LAZY.LOG.swallowing(t);
                }
            }
        } catch (Throwable t) {
            CoreServices.LAZY.LOG.swallowing(t);
        }
    }

    protected void postConstructAll() {
        services.postConstructAll();
    }

    protected void registerSystemUser() {
        // The assert only checks the returned reference when assertions are enabled.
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
     * Stores the key before using it, since setReady needs the key returned by lock.
     */
    protected void lockServices() {
        NanoUtils.assertNotReadOnly(services);
        key = services.lock();
        services.setReady(key, false);
        services.setReadOnly();
    }

    /**
     * Once key is null, a later stop with the old key fails the identity check in stop.
     */
    protected void unlockServices() {
        services.unlock(key);
        key = null;
    }

    @Override
    public Injector getInjector() {
        // Creates and registers a CoreInjector only when the template reports none.
        Injector injector = services.getInjector();
        if (null == injector) {
            injector = new CoreInjector(services);
            Reference<?> ref = services.register(injector);
            assert null != ref;
        }
        return injector;
    }

    /**
     * By default the system will accept and start running.
     *
     * @param initPhase
     * @param args
     * @return true if system should continue.
     */
    protected boolean handleCommandLine(Phase initPhase, String[] args) {
        // Subclasses override this to abort start at any Phase by returning false.
        return true;
    }

    @Override
    public synchronized void stop(Object key) {
        // Identity check, so only the key returned by start (or null after unlocking) is accepted.
        if (key != this.key) {
            throw new IllegalArgumentException();
        }
        // The teardown runs only while the inherited shutdownLatch count is exactly 1.
        if (1 == shutdownLatch.getCount()) {
            // Captured before notify(STOPPING) overwrites the field, so an aborted start is still
            // recognised below.
            Event lastEvent = this.lastEvent;
            CoreServices.LAZY.LOG.stopping();
            notify(Event.STOPPING, null);
            // The shutdown type is NORMAL only when start reached the ready state and did not
            // abort.
            handleShutdowns(isReady(), CoreServices.LAZY.LOG);
            if (isReady()) {
                assert null != key;
                services.setReady(key, false);
            }
            preDestroyAll();
            closeAll();
            stopConfiguredProviders();
            // After an aborted start STOPPED is not sent and the registry is not reset.
            if (Event.ABORTED != lastEvent) {
                stopServices(key);
            }
            super.stop(key);
            CoreServices.LAZY.LOG.stoppingFinished();
        }
    }

    /**
     * STOPPED goes out before the reset, so listeners still see the registered services.
     */
    protected void stopServices(Object key) {
        assert key == this.key;
        notify(Event.STOPPED, null);
        // Clearing the entire registry on shut-down.
        services.reset();
    }

    /**
     * Empty hook for subclasses that own configured providers.
     */
    protected void stopConfiguredProviders() {
    }

    protected void preDestroyAll() {
        services.preDestroyAll();
    }

    protected void closeAll() {
        services.closeAll();
    }

    protected void handleStartups(NanoLogMessages log) {
        log.initializingStartups();
        handleStartups();
    }

    /**
     * Groups references in a TreeMap keyed by run level, which is negated when descending, so
     * iterating the values gives the requested order. For example, levels 1 and 5 become keys -5
     * and -1 when descending, so level 5 comes first. Each group is then sorted by service ranking
     * in the same direction, and ties keep lookup order because Collections.sort is stable.
     */
    protected <T> Map<Integer, List<Reference<T>>> sortByRunLevel(List<Reference<T>> refs, final boolean ascending) {
        TreeMap<Integer, List<Reference<T>>> map = new TreeMap<>();
        for (Reference<T> ref : refs) {
            ServiceInfo serviceInfo = services.getServiceInfo(ref);
            int runLevel = ascending ? serviceInfo.getRunLevel() : -serviceInfo.getRunLevel();
            List<Reference<T>> list = map.get(runLevel);
            if (list == null) {
                list = new ArrayList<>();
                map.put(runLevel, list);
            }
            list.add(ref);
        }
        for (Map.Entry<Integer, List<Reference<T>>> e : map.entrySet()) {
            Collections.sort(e.getValue(), new Comparator<Reference<T>>() {
                @Override
                public int compare(Reference<T> o1, Reference<T> o2) {
                    ServiceInfo si1 = services.getServiceInfo(o1);
                    ServiceInfo si2 = services.getServiceInfo(o2);
                    int sr1 = si1.getServiceRanking();
                    int sr2 = si2.getServiceRanking();
                    // When descending, higher-ranked services come first.
                    return ascending ? Integer.compare(sr1, sr2) : Integer.compare(sr2, sr1);
                }
            });
        }
        return map;
    }

    /**
     * Just like handleCommandLine
     *
     * @param log
     * @param args
     * @return true if system should continue.
     */
    protected boolean handlePostStarted(NanoLogMessages log, String[] args) {
        // In tool mode no hooks run, but the PostStarted command-line check still decides the
        // result.
        if (!Environment.getInstance().isToolMode()) {
            log.initializingPostStarted();
            // Holds both references and service instances, so an instance reachable through two
            // references gets postStarted only once.
            HashSet<Object> handled = new HashSet<>();
            List<Reference<PostStarted>> ilist = services.internalLookup(PostStarted.class, true);
            // Descending: higher run levels, and within them higher rankings, run first.
            for (List<Reference<PostStarted>> list: sortByRunLevel(ilist, false/*descending*/).values()) {
                for (Reference<PostStarted> ref : list) {
                    ServiceInfo si = services.getServiceInfo(ref);
                    boolean active = si.isActive();
                    if (active) {
                        if (handled.add(ref)) {
                            PostStarted service = ref.get();
                            if (handled.add(service)) {
                                service.postStarted();
                            }
                        }
                    } else {
                        // Inactive services are only resolved here, postStarted() is not called on them.
                        ref.get();
                    }
                }
            }
        }
        return handleCommandLine(Phase.PostStarted, args);
    }

    /**
     * Calls preShutdown on every accepted Shutdown service in lookup order except the one whose
     * best name is "final", which is called last. Exceptions from the loop are logged and ignored.
     * An exception from the "final" service is not caught here and propagates into stop.
     */
    protected void handleShutdowns(boolean normalShutdown, NanoLogMessages log) {
        log.initializingShutdowns();
        Shutdown.Type shutdownType = normalShutdown ? Shutdown.Type.NORMAL : Shutdown.Type.ABORTED;
        boolean isToolMode = Environment.getInstance().isToolMode();
        NanoProviderHelper helper = NanoProviderHelper.getInstance();
        List<Reference<Shutdown>> list = services.internalLookup(Shutdown.class, false);
        for (Reference<Shutdown> shutdown : list) {
            if (acceptShutdown(shutdown, isToolMode)) {
                String name = helper.bestNameOf(shutdown);
                if (!NanoUtils.eq("final", name)) {
                    try {
                        Shutdown s = shutdown.get();
                        if (null != s) {
                            CoreServices.LAZY.LOG.shuttingDown(shutdown);
                            s.preShutdown(shutdownType);
                        }
                    } catch (Exception e) {
                        CoreServices.LAZY.LOG.ignoringShutdownException(e);
                    }
                }
            } else {
                CoreServices.LAZY.LOG.skippingShutdown(shutdown);
            }
        }

        /**
         * Lastly we shut down the service named "final".
         */
        Reference<Shutdown> shutdown = services.lookup(Shutdown.class, "final", false);
        if (null != shutdown && acceptShutdown(shutdown, isToolMode)) {
            Shutdown s = shutdown.get();
            if (null != s) {
                CoreServices.LAZY.LOG.shuttingDown(shutdown);
                s.preShutdown(shutdownType);
            }
        }

    }

    /**
     * Active services are always accepted. Outside tool mode an inactive one is also accepted when
     * its type is known and does not implement PostConstruct, and in tool mode every inactive one
     * is skipped.
     */
    protected boolean acceptShutdown(Reference<Shutdown> shutdownRef, boolean isToolMode) {
        ServiceInfo si = services.getServiceInfo(shutdownRef);
        if (si.isActive()) {
            return true;
        }
        if (!isToolMode) {
            Class<?> c = shutdownRef.getType();
            if (null != c && !PostConstruct.class.isAssignableFrom(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails the start-up when a required service is neither looked up nor active.
     *
     * @param log
     */
    protected synchronized void handleNonOptionals(NanoLogMessages log) {
        // Enforced only outside tool mode and when preferences ask for it. The exception thrown
        // here reaches start's catch, which unlocks the registry and rethrows.
        if (!Environment.getInstance().isToolMode()) {
            if (opts.shouldEnforceNonOptionals()) {
                assert services.isReadOnly();
                // A required service passes when it was already looked up or is active; start
                // fails only when neither holds.
                for (Reference<RequiredService> ref : services.internalLookup(RequiredService.class, true)) {
                    boolean lookedUp = services.alreadyLookedUp(ref);
                    if (!lookedUp) {
                        ServiceInfo si = services.getServiceInfo(ref);
                        if (!si.isActive()) {
                            throw new PlatformRuntimeException(ref + " is expected to be in use as a required service, but is found not to be in use yet");
                        }
                    }
                }
            }
        }
    }

    // *************************
    // ** Event Subscription  **
    // *************************

    @Override
    public void notify(Event evt, Reference<?> target) {
        // Recorded even when the template does not publish events, because stop relies on it.
        lastEvent = evt;
        if (ServicesEventPublisher.class.isInstance(services)) {
            ServicesEventPublisher.class.cast(services).notify(evt, target);
        }
    }

    /**
     * The same MagnetUri instance is returned on every call.
     */
    public MagnetUri getSystemEntity() {
        return SYSTEM_ENTITY.INSTANCE;
    }

    /**
     * Service discovery mode is based on SPI meta-inf based discovery mechanism.
     * Note, the configuration system takes precedence over SPI - and so, SPI services that are not
     * configured will be wired here.
     *
     * @param log
     */
    protected void wireNonConfiguredProviders(NanoLogMessages log) {
        // Walks PlatformProvider classes from the environment's service class loader, skipping
        // types the configuration system already provides. Any remaining class annotated
        // ConfiguredBy fails start, since configuration should have claimed it. Each other class
        // is registered with the simple name, aliases and contracts the helper derives from it.
        log.loadingNonConfiguredSingletonProviders();
        boolean isToolMode = Environment.getInstance().isToolMode();
        NanoProviderHelper helper = NanoProviderHelper.getInstance();
        Set<Type> /*of types*/ cfgBasedProviders = new HashSet<>(helper.getAvailableProviderTypes());
        Collection<Class<?>> sl = CoreServices.env.serviceClassLoader(null, PlatformProvider.class.getName());
        for (Class<?> providerClass : sl) {
            if (!cfgBasedProviders.contains(providerClass)) {
                ConfiguredBy cb = providerClass.getAnnotation(ConfiguredBy.class);
                if (null != cb) {
                    throw new PlatformRuntimeException("configuration sub-system should have found configurable service: " + providerClass);
                }
                Set<String> contracts = helper.contractsOf(providerClass);
                log.loadingNonConfiguredSingletonProvider(providerClass, contracts);
                /**
                 * In tool mode only service providers are activated; other providers are registered by class.
                 */
                Object provider = null;
                // In tool mode a class that is not a ServiceProvider is registered as the Class
                // object itself rather than an instance.
                if (isToolMode && !ServiceProvider.class.isAssignableFrom(providerClass)) {
                    provider = providerClass;
                } else {
                    provider = services.simpleActivate(providerClass);
                }
                String name = helper.simpleNameOf(providerClass);
                List<String> aliases = helper.aliasNamesOf(providerClass);
                services.register(provider, name, aliases, contracts, null, false, null, false, Boolean.TRUE);
            }
        }
    }

    /**
     * Builds a map from API class to SPI classes and their provider objects, filled from
     * registered providers first and then from the configured-provider hook. Aggregates are
     * created from that map, which is then stored on the template as the service-mesh templates
     * through a raw Map cast.
     */
    protected void wireServiceMesh(NanoLogMessages log) {
        HashMap<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi = new HashMap<>();
        log.startingWiringServiceProviders();
        gatherUnconfiguredProviders(log, apiToSpi);
        gatherConfiguredProviders(log, apiToSpi);

        int aggregates = createAggregates(log, apiToSpi);
        services.setServiceMeshTemplates((Map) apiToSpi);
        log.magnetApiSubSystemsWired(aggregates);
    }

    /**
     * Override to have all services on the class-path affect and/or extend an aggregate of choice
     *
     * @param log
     * @param apiToSpi
     * @return the number of aggregates registered or replaced.
     */
    protected int createAggregates(NanoLogMessages log, Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi) {
        // The OmniServiceProvider entry gets no aggregate of its own; it is passed as
        // allSpPipeline to every other API. For each aggregate the factory returns, a null value
        // means register it under the API class name with the ranking the factory wrote into
        // serviceRankingRef, and otherwise it replaces that reference under the lock key. If one
        // API yields a new aggregate and another a replacement, the result is 2. An
        // UnavailableException is logged and the remaining APIs are still processed.
        int aggregates = 0;
        MVMap<Class<? extends ServiceProvider>, Object> allSpPipeline = apiToSpi.get(OmniServiceProvider.class);
        Reference<ContextService> ctxServiceRef = services.lookupFirst(ContextService.class, false);
        ContextService ctxService = (null == ctxServiceRef ? null : ctxServiceRef.get());
        // Both calls may register a default object when none exists yet.
        Injector injector = getInjector();
        AggregateFactory aFactory = getAggregateFactory();
        for (Map.Entry<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> entry : apiToSpi.entrySet()) {
            Class<?> apiClass = entry.getKey();
            if (OmniServiceProvider.class != apiClass) {
                SimpleReferenceWriteable<Integer> serviceRankingRef = new SimpleReferenceWriteable<>();
                try {
                    Map<?, Reference<?>> aggregateMap = createAggregateColl(serviceRankingRef, aFactory, injector, ctxService, apiClass, entry.getValue(), allSpPipeline);
                    if (null != aggregateMap) {
                        for (Map.Entry<?, Reference<?>> e : aggregateMap.entrySet()) {
                            Object replacementAggregate = e.getKey();
                            Reference<?> replaced = e.getValue();
                            if (null == replaced) {
                                services.register(replacementAggregate, null, null, Collections.singleton(apiClass.getName()), null, false, serviceRankingRef.get(), false, Boolean.TRUE);
                            } else {
                                services.replace(key, replaced, replacementAggregate);
                            }
                            log.magnetApiServiceMeshWired(replacementAggregate);
                            aggregates++;
                        }
                    }
                } catch (UnavailableException e) {
                    AbstractServices.LAZY.LOG.unableToActivate(entry, e.getMessage());
                }
            }
        }
        return aggregates;
    }

    protected Map<?, Reference<?>> createAggregateColl(SimpleReferenceWriteable<Integer> serviceRankingRef, AggregateFactory aFactory, Injector injector, ContextService ctxService, Class<?> apiClass, MVMap<Class<? extends ServiceProvider>, Object> pipeline, MVMap<Class<? extends ServiceProvider>, Object> allSpPipeline) {
        Map<?, Reference<?>> aggregates = aFactory.create(services, injector, ctxService, serviceRankingRef, apiClass, pipeline, allSpPipeline);
        return aggregates;
    }

    /**
     * Uses the first registered factory when its reference resolves to non-null; otherwise
     * registers and returns a new SpiToApiAggregateFactory.
     */
    protected synchronized AggregateFactory getAggregateFactory() {
        // Falls back to a default factory when none has been registered.
        Reference<AggregateFactory> aFactory = services.lookupFirst(AggregateFactory.class, false);
        if (null != aFactory && null != aFactory.get()) {
            return aFactory.get();
        }
        AggregateFactory factory = new SpiToApiAggregateFactory();
        services.register(factory);
        return factory;
    }

    /**
     * A reference listed under several contract keys is gathered only once, thanks to the
     * processed set.
     */
    protected void gatherUnconfiguredProviders(NanoLogMessages log, Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi) {
        HashSet<Object> processed = new HashSet<>();
        MVMap<String, Reference<?>> servicesByTypeAndName = services.getServicesByTypeAndName();
        for (String mangledContract : servicesByTypeAndName.keySet()) {
            List<Reference<?>> serviceRefs = servicesByTypeAndName.get(mangledContract);
            for (Reference ref : serviceRefs) {
                if (!processed.contains(ref)) {
                    gatherServiceProviders(apiToSpi, ref);
                    processed.add(ref);
                }
            }
        }
    }

    /**
     * Only references whose type is a proper subtype of ServiceProvider are used; ServiceProvider
     * itself and null types are skipped. ref.get resolves the provider, and each API capability
     * maps every non-null SPI class to that provider. The per-API MVMap is created only when a
     * non-null SPI appears, so an API listing only null SPIs gets no entry.
     */
    protected void gatherServiceProviders(Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi, Reference<?> ref) {
        Class<?> type = ref.getType();
        if (null != type && ServiceProvider.class != type && ServiceProvider.class.isAssignableFrom(type)) {
            NanoProviderHelper helper = NanoProviderHelper.getInstance();
            Object service = ref.get();
            Map<Class<?>, Set<Class<?>>> caps = helper.providerContractCapabilitiesOf(service);
            for (Class<?> magnetApi : caps.keySet()) {
                MVMap<Class<? extends ServiceProvider>, Object> perApi = apiToSpi.get(magnetApi);
                for (Class<?> magnetSpi : caps.get(magnetApi)) {
                    /**
                     * Note: only the first provider added per SPI is kept.
                     */
                    if (null != magnetSpi) {
                        if (null == perApi) {
                            perApi = new MVMap<>(false);
                            apiToSpi.put(magnetApi, perApi);
                        }
                        perApi.addIfAbsent((Class<? extends ServiceProvider>) magnetSpi, service);
                    }
                }
            }
        }
    }

    /**
     * Empty hook, called after gatherUnconfiguredProviders has filled the map.
     */
    protected void gatherConfiguredProviders(NanoLogMessages log, Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi) {
    }

}
