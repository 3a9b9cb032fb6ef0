/*
 * Runs the standalone, non-meshed service lifecycle on top of NanoLifecycle. For each startup
 * phase it hands the command-line arguments to a registered RawCommandLineHandler, if there is
 * one. It also starts the first registered ConfigSystem on demand and flushes and stops it at
 * shutdown. gatherConfiguredProviders walks every configured provider and registers each found
 * instance under the names built by getNamedAliasesFor. It then fills the caller's apiToSpi map so
 * each API interface maps its provider SPI classes to the instance that serves them.
 */
package com.priraro.core;

import com.priraro.cmdline.RawCommandLineHandler;
import com.priraro.common.MVMap;
import com.priraro.common.api.Reference;
import com.priraro.config.common.ConfigSystem;
import com.priraro.config.common.ProviderHelper;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.ProviderServiceInstance;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.ServicesEventPublisher;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.i18n.PlatformLogMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Standalone services, no meshing provided
 */
public class MicroLifecycle extends NanoLifecycle implements ServicesEventPublisher
{
    /**
     * Holder class: the LogMessages lookup runs only when the nested class is first initialized,
     * on the first use of LAZY.LOG.
     */
    static class LAZY 
    {
        protected static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    }

    public MicroLifecycle(ServicesControlTemplate services, Preferences opts)
    {
        super(services, opts);
    }

    @Override
    protected boolean handleCommandLine(Phase initPhase, String[] args)
    {
        // Starts as true, so a null args array, a missing handler or an unlisted phase lets
        // startup go on.
        boolean cont = true;
        if (null != args)
        {
            Reference<RawCommandLineHandler> cmdHandler = services.lookup(RawCommandLineHandler.class, (String)null, false);
            if (null != cmdHandler)
            {
                RawCommandLineHandler clh = cmdHandler.get();

                // Each of the three phases calls its own handler method, and that method's boolean
                // decides whether the lifecycle continues.
                if (Phase.Init == initPhase)
                    cont = clh.init(args);
                else if (Phase.PreStartup == initPhase)
                    cont = clh.preStartup(args);
                else if (Phase.PostStarted == initPhase)
                    cont = clh.postStarted(args);
                else
                    assert false;
            }
        }

        return cont;
    }

    @Override
    protected void stopConfiguredProviders()
    {
        // Only the first registered ConfigSystem is handled; with none registered this does
        // nothing. Its configured providers are flushed before the system itself is stopped.
        Reference<ConfigSystem> cfgServices = services.lookupFirst(ConfigSystem.class, false);
        if (null != cfgServices)
        {
            ConfigSystem configSystem = cfgServices.get();
            assert (null != configSystem.getConfiguredProviders());
            configSystem.getConfiguredProviders().flush();
            configSystem.stop();
            cfgServices = null;
        }
    }

    /**
     * Synchronized so that two callers cannot both see isRunning() as false and start the same
     * ConfigSystem twice.
     */
    protected synchronized ConfigSystem getConfiguredProviderServices()
    {
        Reference<ConfigSystem> refCfgServices = services.lookupFirst(ConfigSystem.class, false);
        if (null != refCfgServices)
        {
            ConfigSystem cfgSys = refCfgServices.get();
            if (null != cfgSys)
            {
                if (!cfgSys.isRunning())
                {
                    cfgSys.start(services);
                }
            }
            // Returned even when get() gave null, so callers must still check for null.
            return cfgSys;
        }
        return null;
    }

    @Override
    protected void gatherConfiguredProviders(NanoLogMessages log, Map<Class<?>, MVMap<Class<? extends ServiceProvider>, Object>> apiToSpi)
    {
        ConfigSystem cfgServices = getConfiguredProviderServices();
        // With no configuration subsystem, only a log message is written and apiToSpi is left
        // unchanged.
        if (null == cfgServices)
        {
            LAZY.LOG.noConfigurationSubsystem();
        }
        else
        {
            ConfiguredProviders configuredProviders = cfgServices.getConfiguredProviders();
            Map<ProviderConfiguration<?>, List<ProviderServiceInstance<?>>> pcInstances = configuredProviders.getAllConfigured();
            for (Map.Entry<ProviderConfiguration<?>, List<ProviderServiceInstance<?>>> entry : pcInstances.entrySet())
            {
                ProviderConfiguration<?> pc = entry.getKey();
                List<ProviderServiceInstance<?>> configured = entry.getValue();
                // A null entry marks a configured instance that was not found. The failure is
                // logged only for enabled configurations and only until an instance has been
                // found. For example, [null, null, x, null] logs twice, registers x, and passes
                // over the last null silently.
                boolean foundAtLeastOne = false;
                for (ProviderServiceInstance<?> serviceInstance : configured)
                {
                    if (null == serviceInstance)
                    {
                        if (pc.isEnabled() && !foundAtLeastOne)
                        {
                            log.failedToFindConfiguredServiceFor(pc);
                        }
                        continue;
                    }

                    foundAtLeastOne = true;

                    //Got one, register its instance under its alias names.
                    LAZY.LOG.wiring(pc, serviceInstance);
                    // Any declared API interface counts as meshed, which limits the names to the
                    // instance id, or to none.
                    List<String> idStrList = getNamedAliasesFor(pc, serviceInstance, !serviceInstance.getApiInterfaces().isEmpty());
                    Object instance = serviceInstance.getServiceInstance();
                    // The unwrapped service object is registered, and that same object is stored
                    // in apiToSpi below.
                    Reference<?> ref = services.register(instance, idStrList, null, true, true, pc);
                    assert (null != ref);

                    //now remember where to hook up each provider spi for the various
                    // magnetAPI's
                    for (Class<?> magnetApi : serviceInstance.getApiInterfaces())
                    {
                        Map<Class<?>, Set<Class<?>>> caps = serviceInstance.getProviderContractCapabilities();
                        // Requires the capabilities map to hold an entry for every API interface
                        // the instance declares, because a null set would fail this loop.
                        for (Class<?> magnetSpi : caps.get(magnetApi))
                        {
                            MVMap<Class<? extends ServiceProvider>, Object> perApi = apiToSpi.get(magnetApi);
                            if (null == perApi)
                            {
                                // The per-API map is created the first time an API interface is
                                // seen and is then shared by every later provider of that API.
                                perApi = new MVMap<Class<? extends ServiceProvider>, Object>(false);
                                apiToSpi.put(magnetApi, perApi);
                            }
                            perApi.addIfAbsent((Class<? extends ServiceProvider>) magnetSpi, instance);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the list of name aliases for the {@code pc} service instance. These names will be bound to the instance service.
     * May be null, this returns the names assigned within the {@code pc} preferences.
     */
    protected List<String> getNamedAliasesFor(ProviderConfiguration<?> pc, Object serviceInstance, boolean isMeshed)
    {
        // May stay null when there is neither a usable name nor any alias.
        List<String> idStrList = null;

        String id = pc.getConfiguration().getInstanceId();
        String name = pc.getConfiguration().getName();

        // With no instance id, the only name is the configured name, and only for a non-meshed
        // instance.
        if (null == id)
        {
            //There isn't a configuration instance id. So, if there isn't a configuration
            //name then there will not be a ProviderServiceInstance name.
            if (!isMeshed && null != name)
                idStrList = Collections.singletonList(name);
        }
        else
        {
            // Example: with name "db" and id "7" on a non-meshed instance, the list is ["db-7",
            // "db", "7", ""]. If the instance is meshed or has no name, the list is just ["7"].
            if (!isMeshed && null != name)
                idStrList = Arrays.asList(name + '-' + id.toString(),
                                          name,
                                          id.toString(),
                                          //the default service name
                                          "");
            else
                idStrList = Collections.singletonList(id.toString());
        }

        //add any alias names of the service instance
        if (!isMeshed && null != serviceInstance)
        {
            // The caller may pass either the wrapper or the raw object, and aliases are always
            // read from the raw service object.
            if (serviceInstance instanceof ProviderServiceInstance)
            {
                serviceInstance = ((ProviderServiceInstance<?>)serviceInstance).getServiceInstance();
            }

            List<String> otherAliases = ProviderHelper.getInstance().aliasNamesOf(serviceInstance);
            if (null != otherAliases && !otherAliases.isEmpty())
            {
                if (null == idStrList)
                {
                    // The helper's list is returned as it is when no configured names exist.
                    idStrList = otherAliases;
                }
                else
                {
                    // Copied because lists from Arrays.asList and singletonList cannot grow. The
                    // merged list is made unmodifiable again and keeps any duplicates.
                    idStrList = new ArrayList<String>(idStrList);
                    idStrList.addAll(otherAliases); //potential dupes
                    idStrList = Collections.unmodifiableList(idStrList);
                }
            }
        }

        return idStrList;
    }
}
