package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.common.api.Resetable;
import com.priraro.config.common.Environment;
import com.priraro.core.api.Injector;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.PreferencesWriteable;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceLookup;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.spi.LifecycleServicesFactory;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.core.spi.ServicesControlTemplateFactory;
import com.priraro.i18n.PlatformLogMessages;

import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * Provides a simple framework for managing applications. Users may play nicely by letting this manage them or get all
 * crazy by creating their own management mechanisms.
 * <p>
 * {@link #startGlobalInstance()} is the primary hook to get an application started with the default
 * {@link Registration}-store.
 * <p>
 * {@link #stopGlobalInstance(Object)} stops the globally managed instance.
 * <p>
 * {@link #getGlobalInstance()} is the "managed" instance's descriptor.
 * <p>
 * {@link #NanoServices()} will permit one to manage their own instance or just play around.
 *
 */

public class NanoServices
    implements ServicesWriteable, Resetable
{
    /**
     * The same constant is both the exception message and the lock that getGlobalInstance
     * synchronizes on.
     */
    static final String SYSTEM_ALREADY_CONFIGURED = "system already configured";

    /**
     * Holder class, so the log bundle is looked up only when LOG is first used, not when
     * NanoServices is loaded.
     */
    public static class LAZY
    {
        /**
         * Logging support
         */
        public static final PicoLogMessages LOG = PlatformLogMessages.get(PicoLogMessages.class);
    }

    /*
     * -----------------------------------------------------------------------
     * Instantiable Services instance
     * -----------------------------------------------------------------------
     */

    protected NanoServices()
    {
        this(null, null);
    }

    protected NanoServices(Services parent)
    {
        this(null, parent);
    }

    /**
     * Both map and parent may be null; the no-arg and one-arg constructors pass null for them. The
     * services template is created first because the lifecycle factory is handed that template.
     */
    protected NanoServices(MVMap<String, Registration> map, Services parent)
    {
        Environment env = Environment.getInstance();
        /*
         * force our way into the ServicesControlTemplate's configuration and startup
         */
        PreferencesWriteable opts = env.getSystemProvider(PreferencesWriteable.class, false);
        ServicesControlTemplateFactory sctf = env.getSystemProvider(ServicesControlTemplateFactory.class, true);
        assert null != sctf;
        services = sctf.create(map, parent, opts);
        assert null != services;
        LifecycleServicesFactory lsf = env.getSystemProvider(LifecycleServicesFactory.class, true);
        assert null != lsf;
        lifecycle = lsf.create(services, opts);
        assert null != lifecycle;
    }

    /*
     * -----------------------------------------------------------------------
     * Static instance for simple managed
     * -----------------------------------------------------------------------
     */
    private static NanoServices global = null;
    /**
     * Object returned by the global instance's start; stop and wait compare against it by
     * identity, so callers must pass back the very same object.
     */
    private static Object globalKey = null;

    /**
     * @return the current global {@link Services}-instance or creates an unconfigured singleton as per this invocation.
     */
    public static NanoServices getGlobalInstance()
    {
        if (null == global) {
            // Checked again under the lock so two callers that both saw null don't each construct
            // an instance.
            synchronized (SYSTEM_ALREADY_CONFIGURED) {
                if (null == global)
                    global = new NanoServices();
            }
        }
        return global;
    }

    public ServicesControlTemplate getServicesControlTemplate()
    {
        return services;
    }

    /**
     * @return Creates and/(OR) configures global {@link Services}-singleton instance and then automatically calls
     *      "start" to invoke all {@link Reference} services that are registered
     */
    public static Object startGlobalInstance()
    {
        // Same as passing a null instance, which falls back to the lazily created global instance.
        return startGlobalInstance(null, (Runnable) null, (String[]) null);
    }

    /**
     * @return Creates and/(OR) configures global {@link Services}-singleton instance and then automatically calls
     *      "start" to invoke all {@link Reference} services that are registered
     */
    public static Object startGlobalInstance(NanoServices instance)
    {
        return startGlobalInstance(instance, (Runnable) null, (String[]) null);
    }

    /**
     * @param runBeforeStartup - Runnable that in invoked with "start()" but is invoked before the startups are invoked.
     * @return Creates and/(OR) configures global {@link Services}-singleton instance and then automatically calls
     *      "start" to invoke all {@link Reference} services that are registered
     */
    public static Object startGlobalInstance(NanoServices instance, Runnable runBeforeStartup, String... args)
    {
        return startGlobalInstance(instance, null, runBeforeStartup, args);
    }

    /**
     * @param runAtInit - Runnable that is invoked just before start() is invoked - generally used just after a
     *      call to {@link #reset()}. May be used, for example during a test case or testing framework, to re-configure
     *      additional {@link Registration}s.
     * @param runBeforeStartup - Runnable that in invoked with the "start" but is invoked before the startups are
     *      invoked.
     * @return Creates and/(OR) configures global {@link Services}-singleton instance and then automatically calls
     *      "start" to invoke all {@link Reference} services that are registered
     */
    public synchronized static Object startGlobalInstance(
            NanoServices instance, Runnable runAtInit, Runnable runBeforeStartup, String... args)
    {
        // Only a non-null key from a previous start blocks this call. A start that returned null
        // leaves globalKey null, so a later start goes ahead.
        if (null != globalKey)
            throw new IllegalStateException(SYSTEM_ALREADY_CONFIGURED);
        if (null == instance)
            instance = getGlobalInstance();
        /*
         * guarantee always "reset" when a new instance is started to avoid insidious badness from doing various things
         * outside of this method and/or "reset" not being called or the service never had a reset to begin with
         */
        if (instance != global && null != global) {
            try {
                global.stop(globalKey);
            }
            catch (Throwable t) {
                LAZY.LOG.swallowed(t);
            }
            finally {
                global = null;
                globalKey = null;
            }
            /*
             * reset the environment because we just shutdown an existing one
             */
            try {
                // Runs only when an old global instance was replaced, after it has been stopped
                // and cleared.
                Environment.getInstance().reset();
            }
            catch (Throwable t) {
                LAZY.LOG.swallowed(t);
            }
        }
        // If start throws, globalKey was never assigned and is still null. Passing null therefore
        // matches, which stops the half-started instance and resets the environment. The original
        // exception still propagates.
        boolean ok = false;
        try {
            global = instance;
            globalKey = instance.start(runAtInit, runBeforeStartup, args);
            ok = true;
        }
        finally {
            if (!ok)
                stopGlobalInstance(null);
        }
        return globalKey;
    }

    /**
     * Both are fixed at construction; reset clears their contents but never replaces them.
     */
    private final ServicesControlTemplate services;
    private final LifecycleServices lifecycle;

    public Object start()
    {
        return lifecycle.start(null);
    }

    public Object start(Runnable runBeforeStartup)
    {
        return lifecycle.start(runBeforeStartup);
    }

    public Object start(Runnable runAtInit, Runnable runBeforeStartup, String... args)
    {
        return lifecycle.start(runAtInit, runBeforeStartup, args);
    }

    /**
     * Simple wait latch. Current implementation is very coarse.
     *
     * @param key
     */
    public static void waitForGlobalInstanceStop(Object key)
    {
        // A key that doesn't match the current one throws IllegalArgumentException. A null key
        // matches when no instance was ever started, and then the method returns at once.
        if (key == globalKey) {
            if (null != global)
                global.lifecycle.waitForStop(key);
        }
        else
            throw new IllegalArgumentException();
    }

    /**
     * Stops the global singleton instance - if one exists - and then resets the singleton back to an empty,
     * un-configured and non-running instance of {@link Services}. Note that this method may be called more than once
     * and/(OR) by different threads but only one caller will win.
     *
     * @param key - provided from a prior {@link #startGlobalInstance()}. An {@link IllegalArgumentException} is raised
     *      if the key does not match the one that was obtained via a call to {@link #startGlobalInstance()}.
     */
    public synchronized static void stopGlobalInstance(Object key)
    {
        // Only the first stop with the current key does the work. Later calls with that old key
        // find globalKey null and throw IllegalArgumentException, unless they pass null.
        if (key == globalKey) {
            if (null != global) {
                // If stop throws, global and globalKey stay set and the environment is not reset.
                global.stop(key);
                global = null;
                globalKey = null;
            }
            /*
             * reset the environment after the instance has been destroyed - doesn't hurt to be redundant
             */
            Environment.getInstance().reset();
        }
        else
            throw new IllegalArgumentException();
    }

    public void stop(Object key)
    {
        assert null != lifecycle;
        lifecycle.stop(key);
    }

    public boolean isReadOnly()
    {
        return services.isReadOnly();
    }

    /*
     * -----------------------------------------------------------------------
     * Service methods - simply passed directly to services.
     * simply delegated to provide an identifiable (by caller) mechanism to manage the
     * instance when returned from "startGlobalInstance" - without providing a direct reference.
     * -----------------------------------------------------------------------
     */

    public ServicesWriteable getServices()
    {
        /*
         * make sure the injector exists before the services are handed out
         */
        getInjector();
        return services;
    }

    public LifecycleServices getLifecycle()
    {
        return lifecycle;
    }

    @Override
    public <T> List<Reference<T>> lookup(Class<T> type)
    {
        return services.lookup(type);
    }

    @Override
    public <T> Reference<T> lookupFirst(Class<T> type, boolean expected)
    {
        return services.lookupFirst(type, expected);
    }

    @Override
    public <T> T lookupFirst(Class<T> type)
    {
        return services.lookupFirst(type);
    }

    @Override
    public <T> Reference<T> lookup(Class<T> type, String name, boolean expected)
    {
        return services.lookup(type, name, expected);
    }

    @Override
    public <T> T lookup(Class<T> type, String name)
    {
        return services.lookup(type, name);
    }

    @Override
    public <T> Reference<T> lookup(Type type, Set<String> qualifiers, String name, boolean expected)
    {
        return services.lookup(type, qualifiers, name, expected);
    }

    @Override
    public <T> List<Reference<T>> lookup(Type type, Set<String> qualifiers, String name)
    {
        return services.lookup(type, qualifiers, name);
    }

    @Override
    public <T> T lookupFirst(Type type, Set<String> qualifiers, String name)
    {
        return services.lookupFirst(type, qualifiers, name);
    }

    @Override
    public Object lookup(String typeName, String name)
    {
        return services.lookup(typeName, name);
    }

    @Override
    public Injector getInjector()
    {
        return lifecycle.getInjector();
    }

    @Override
    public ServiceLookupException wasExpectedToBeFound(String typeName,
                                                       Set<String> qualifiers,
                                                       String name,
                                                       List<ServiceLookup> lookups)
    {
        return services.wasExpectedToBeFound(typeName, qualifiers, name, lookups);
    }

    @Override
    public ServiceInfo getServiceInfo(Provider<?> ref)
    {
        return services.getServiceInfo(ref);
    }

    @Override
    public Reference<?> register(Object serviceOrClass)
    {
        return services.register(serviceOrClass);
    }

    @Override
    public Reference<?> register(Object serviceOrClass, Collection<String> extraContracts, Boolean passManagement)
    {
        return services.register(serviceOrClass, extraContracts, passManagement);
    }

    @Override
    public Reference<?> register(Object serviceOrClass,
                                 String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers,
                                 boolean dynamic, Integer serviceRanking, boolean force,
                                 Boolean passManagement)
    {
        return services.register(serviceOrClass,
                                 serviceName, aliases, contracts, qualifiers,
                                 dynamic, serviceRanking, force,
                                 passManagement);
    }

    @Override
    public Reference<?> register(Object serviceOrClass,
                                 String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers,
                                 boolean dynamic, Integer serviceRanking, boolean force,
                                 Boolean passManagement, Object runtimeProviderConfig)

    {
        return services.register(serviceOrClass,
                                 serviceName, aliases, contracts, qualifiers,
                                 dynamic, serviceRanking, force,
                                 passManagement, runtimeProviderConfig);
    }

    @Override
    public Reference<?> register(Object serviceOrClass, List<String> extraAliases, Collection<String> extraContracts,
                                 boolean force, Boolean passManagement, Object providerConfiguration)
    {
        return services.register(serviceOrClass, extraAliases, extraContracts, force,
                                 passManagement, providerConfiguration);
    }

    @Override
    public Reference<?> registerDynamic(Object service)
    {
        return services.registerDynamic(service);
    }

    @Override
    public Releaseable getRegisteredService(Reference<?> ref)
    {
        return services.getRegisteredService(ref);
    }

    @Override
    public <T> T create(Class<T> serviceClass)
    {
        return services.create(serviceClass);
    }

    @Override
    public <T> T initialize(T service)
    {
        return services.initialize(service);
    }

    @Override
    public <T> T createAndInitialize(Class<T> serviceClass)
    {
        return services.createAndInitialize(serviceClass);
    }

    @Override
    public <T> void destroy(T service)
    {
        services.destroy(service);
    }

    /*
     * -----------------------------------------------------------------------
     * Convenience form of the base class's "register" methods.
     * -----------------------------------------------------------------------
     */

    /**
     * Convenience registration of a service instance without a provider configuration.
     *
     * @param serviceOrClass
     * @param extraContracts - the type principle of the service.
     */
    public Reference<?> register(Object serviceOrClass,
                                 List<String> extraAliases, Collection<String> extraContracts,
                                 boolean force, Boolean passManagement)
    {
        return services.register(serviceOrClass,
                                 extraAliases, extraContracts,
                                 force, passManagement, null);
    }

    /**
     * Convenience registration of a service instance under a name with the given contracts and qualifiers.
     *
     * @param serviceOrClass
     * @param contracts - the type principle of the service.
     */
    @Override
    public Reference<?> register(Object serviceOrClass,
                                 String serviceName,
                                 Set<String> contracts,
                                 Set<String> qualifiers,
                                 boolean dynamic, boolean force)
    {
        return services.register(serviceOrClass,
                                 serviceName, contracts, qualifiers, dynamic, force);
    }

    protected Registration<?> optionallyReplaceRegistration(Registration<?> origRef, Registration<?> ref)
    {
        return services.optionallyReplaceRegistration(origRef, ref);
    }

    @Override
    public boolean isReady()
    {
        // Ready only when both the service template and the lifecycle report ready.
        return services.isReady() && lifecycle.isReady();
    }

    @Override
    public void reset()
    {
        // This clears the static global fields even when this instance is not the global one.
        // After that, stopGlobalInstance with the old key throws IllegalArgumentException.
        lifecycle.reset();
        services.reset();
        global = null;
        globalKey = null;
    }

    @Override
    public void dump(PrintWriter out)
    {
        services.dump(out);
        // Flushed so buffered writers show the dump straight away.
        out.flush();
    }

}
