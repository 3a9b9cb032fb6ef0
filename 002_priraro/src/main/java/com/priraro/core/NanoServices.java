/*
 * Builds a service registry and its lifecycle from factories found in the Environment, and exposes
 * both behind ServicesWriteable, forwarding nearly every call to the registry. A process-wide
 * instance lives in the static global field, and the key returned by starting it lives in
 * globalKey. getGlobalInstance creates that instance lazily, startGlobalInstance installs and
 * starts it, waitForGlobalInstanceStop blocks on it, and stopGlobalInstance stops it and resets
 * the Environment. The stop and wait calls take the start key as proof and reject any other
 * object. Calling reset on any instance clears both static fields.
 */
package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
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
import com.priraro.sysprop.SysProp;

import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * <p>Starting basis for a nano-service platform.  This implementation needs no
 * additional components and thus represents the most simplistic starting point.</p>
 */
public class NanoServices implements ServicesWriteable, Resetable
{
	/**
	 * Holding the logger in a nested class means it is looked up only when a failure is first
	 * logged, because Java initializes LAZY on first use of LOG.
	 */
	public static class LAZY
	{
		public static final PicoLogMessages LOG = PlatformLogMessages.get(PicoLogMessages.class);
	}

	/**
	 * Serves both as the message for a second start attempt and as the lock object for lazy
	 * creation in getGlobalInstance.
	 */
	static final String SYSTEM_ALREADY_CONFIGURED = "system already configured";
	public static final String TAG_KERNEL_MODE = "kernel.mode";

	/**
	 * The registry that every lookup, register and create call is forwarded to; it is set once in
	 * the constructor.
	 */
	private final ServicesControlTemplate services;
	/**
	 * Drives start, stop and injector creation over the same registry.
	 */
	private final LifecycleServices lifecycle;

	protected NanoServices()
	{
		this(null, null);
	}

	protected NanoServices(Services parent)
	{
		this(null, parent);
	}

	/**
	 * map and parent may be null, as the other two constructors pass; both go unchanged to the
	 * template factory.
	 */
	protected NanoServices(MVMap<String, Registration> map, Services parent)
	{
		Environment env = Environment.getInstance();
		// Preferences are requested with false and the two factories with true. Only the factories
		// are checked for null afterwards; opts is passed on as obtained.
		PreferencesWriteable opts = env.getSystemProvider(PreferencesWriteable.class, false);
		ServicesControlTemplateFactory sctf = env.getSystemProvider(ServicesControlTemplateFactory.class, true);
		assert null != sctf;
		this.services = sctf.create(map, parent, opts);
		assert null != this.services;
		LifecycleServicesFactory lsf = env.getSystemProvider(LifecycleServicesFactory.class, true);
		assert null != lsf;
		// The lifecycle is built over the registry just created, so this order is required: both
		// share one set of registrations.
		this.lifecycle = lsf.create(this.services, opts);
		assert null != this.lifecycle;
	}

	public static NanoServices getGlobalInstance()
	{
		return getGlobalInstance(null);
	}

	/**
	 * True once any instance has been created or installed, even if it has not been started.
	 */
	public static boolean isGlobalInstance()
	{
		return null != global;
	}

	private static NanoServices global;
	private static Object globalKey;

	/**
	 * Double-checked creation: the mode argument is examined only when no instance exists yet, so
	 * a later call with another mode returns the existing instance without complaint. If a mode is
	 * given and the Environment already holds a different one, creation fails; for example, mode
	 * server against stored mode tool throws "incompatible modes: server and tool". Otherwise the
	 * mode is stored before the new instance reads the Environment.
	 */
	public static NanoServices getGlobalInstance(String mode)
	{
		if (null == global)
		{
			// This lock differs from the class monitor held by startGlobalInstance and
			// stopGlobalInstance, so the two kinds of call do not exclude each other.
			synchronized (SYSTEM_ALREADY_CONFIGURED)
			{
				if (null == global)
				{
					Environment env = Environment.getInstance();
					if (null != mode)
					{
						String currentMode = (String) env.getVal("mode");
						if (null != currentMode && !PicoUtils.eq(mode, currentMode))
						{
							throw new IllegalStateException("incompatible modes: " + mode + " and " + currentMode);
						}
						env.putVal("mode", mode);
					}
					global = new NanoServices();
				}
			}
		}
		return global;
	}

	public ServicesControlTemplate getServicesControlTemplate()
	{
		return services;
	}

	/**
	 * Each shorter overload fills the missing mode, instance or callbacks with null before calling
	 * the full form.
	 */
	public static Object startGlobalInstance()
	{
		return startGlobalInstance(null, null, null, null, (String[]) null);
	}

	public static Object startGlobalInstance(NanoServices instance)
	{
		return startGlobalInstance(null, instance, null, null, (String[]) null);
	}

	public static Object startGlobalInstance(NanoServices instance, Runnable runBeforeStartup, String... args)
	{
		return startGlobalInstance(null, instance, null, runBeforeStartup, args);
	}

	/**
	 * Only one start is allowed until stopGlobalInstance or reset clears globalKey. A null mode
	 * falls back to the kernel.mode system property, and a null instance means the lazily created
	 * global one.
	 */
	public static synchronized Object startGlobalInstance(String mode, NanoServices instance, Runnable runAtInit, Runnable runBeforeStartup, String... args)
	{
		if (null != globalKey)
		{
			throw new IllegalStateException(SYSTEM_ALREADY_CONFIGURED);
		}
		if (null == mode)
		{
			mode = SysProp.get(NanoServices.TAG_KERNEL_MODE, null);
		}
		if (null == instance)
		{
			instance = getGlobalInstance(mode);
		} else if (null != mode)
		{
			// A supplied instance has already read the Environment in its constructor, so the mode
			// is applied to the Environment only, without the compatibility check that
			// getGlobalInstance makes.
			Environment.getInstance().setMode(mode);
		}
		// When switching to a different instance, the Environment is reset and the mode reapplied
		// so the new instance starts from a fresh state. Failures here are logged and swallowed
		// rather than stopping the start.
		if (instance != global && null != global)
		{
			if (null != globalKey)
			{
				try
				{
					global.stop(globalKey);
				} catch (Throwable t)
				{
					LAZY.LOG.swallowed(t);
				} finally
				{
					global = null;
					globalKey = null;
				}
			}
			try
			{
				Environment env = Environment.getInstance();
				env.reset();
				if (null != mode)
				{
					env.setMode(mode);
				}
			} catch (Throwable t)
			{
				LAZY.LOG.swallowed(t);
			}
		}
		// global is set before start runs so that a failure can be undone. If start throws,
		// globalKey is still null, so stopGlobalInstance(null) matches it; that call stops the
		// instance, clears global and resets the Environment before the exception propagates.
		boolean ok = false;
		try
		{
			global = instance;
			globalKey = instance.start(runAtInit, runBeforeStartup, args);
			ok = true;
		} finally
		{
			if (!ok)
			{
				stopGlobalInstance(null);
			}
		}
		return globalKey;
	}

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
	 * Keys are compared by identity. This method is not synchronized, so it can block here while
	 * another thread calls stopGlobalInstance. It returns at once if no instance is installed.
	 */
	public static void waitForGlobalInstanceStop(Object key)
	{
		if (key == globalKey)
		{
			if (null != global)
			{
				global.lifecycle.waitForStop(key);
			}
		} else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The Environment is reset even when no instance was installed, so passing null when nothing
	 * was started still matches the null globalKey and resets it.
	 */
	public static synchronized void stopGlobalInstance(Object key)
	{
		if (key == globalKey)
		{
			if (null != global)
			{
				global.stop(key);
				global = null;
				globalKey = null;
			}
			Environment.getInstance().reset();
		} else
		{
			throw new IllegalArgumentException();
		}
	}

	public void stop(Object key)
	{
		assert null != lifecycle;
		lifecycle.stop(key);
	}

	/**
	 * Convenience method to return true if the wrapped {@link ServicesControlTemplate}
	 * is set to readonly as well as this class instance.
	 *
	 * @return readonly status
	 */
	public boolean isReadOnly()
	{
		// Only the registry's flag is consulted; this class keeps no read-only state of its own.
		return services.isReadOnly();
	}

	/**
	 * Return a public, plugin facing view of the registered services..
	 *
	 * @return public service view
	 */
	public ServicesWriteable getServices()
	{
		// makes sure an injector exists before the services are handed out
		getInjector();
		// This is the same object getServicesControlTemplate returns, seen through the narrower
		// interface.
		return services;
	}

	/**
	 * Return the lifecycle services.
	 *
	 * @return lifecycle services
	 */
	public LifecycleServices getLifecycle()
	{
		return lifecycle;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> List<Reference<T>> lookup(Class<T> type)
	{
		// Like the lookup, register and create methods that follow, this forwards its arguments
		// unchanged to services. Only getInjector, isReady and reset also involve the lifecycle.
		return services.lookup(type);
	}

	@Override
	public <T> Reference<T> lookupFirst(Class<T> type, boolean expected)
	{
		return services.lookupFirst(type, expected);
	}

	/**
	 * {@inheritDoc}
	 */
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> Reference<T> lookup(Type type, Set<String> qualifiers, String name, boolean expected)
	{
		return services.lookup(type, qualifiers, name, expected);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> List<Reference<T>> lookup(Type type, Set<String> qualifiers, String name)
	{
		return services.lookup(type, qualifiers, name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> List<Reference<T>> lookupAndResolve(Type type, Set<String> qualifiers, String name, List<String> aliases)
	{
		return services.lookupAndResolve(type, qualifiers, name, aliases);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T lookupFirst(Type type, Set<String> qualifiers, String name)
	{
		return services.lookupFirst(type, qualifiers, name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object lookup(String typeName, String name)
	{
		return services.lookup(typeName, name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Injector getInjector()
	{
		// Delegated to the lifecycle, which may create and register an injector when the registry
		// has none; PicoLifecycle does so.
		return lifecycle.getInjector();
	}

	@Override
	public ServiceLookupException wasExpectedToBeFound(String typeName, Set<String> qualifiers, String name, List<ServiceLookup> lookups, Throwable topCause)
	{
		return services.wasExpectedToBeFound(typeName, qualifiers, name, lookups, topCause);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServiceInfo getServiceInfo(Provider<?> ref)
	{
		return services.getServiceInfo(ref);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reference<?> register(Object serviceOrClass)
	{
		return services.register(serviceOrClass);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, Collection<String> extraContracts, Boolean passManagement)
	{
		return services.register(serviceOrClass, extraContracts, passManagement);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, String serviceName, List<String> aliases, Set<String> contracts,
								 Set<String> qualifiers, boolean dynamic, Integer serviceRanking, boolean force,
								 Boolean passManagement)
	{
		return services.register(serviceOrClass, serviceName, aliases, contracts, qualifiers, dynamic, serviceRanking, force, passManagement);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, String serviceName, List<String> aliases, Set<String> contracts, Set<String> qualifiers, boolean dynamic, Integer serviceRanking, boolean force, Boolean passManagement, Object runtimeProviderConfig)
	{
		return services.register(serviceOrClass, serviceName, aliases, contracts, qualifiers, dynamic, serviceRanking, force, passManagement, runtimeProviderConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, List<String> extraAliases, Collection<String> extraContracts, boolean force, Boolean passManagement, Object providerConfiguration)
	{
		return services.register(serviceOrClass, extraAliases, extraContracts, force, passManagement, providerConfiguration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reference<?> registerDynamic(Object service)
	{
		return services.registerDynamic(service);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Releaseable getRegisteredService(Reference<?> ref)
	{
		return services.getRegisteredService(ref);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T create(Class<T> serviceClass)
	{
		return services.create(serviceClass);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T initialize(T service)
	{
		return services.initialize(service);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T createAndInitialize(Class<T> serviceClass)
	{
		return services.createAndInitialize(serviceClass);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> void destroy(T service)
	{
		services.destroy(service);
	}

	/**
	 * Not part of the interface; passes a null provider configuration to the six-argument
	 * overload.
	 */
	public Reference<?> register(Object serviceOrClass, List<String> extraAliases, Collection<String> extraContracts, boolean force, Boolean passManagement)
	{
		return services.register(serviceOrClass, extraAliases, extraContracts, force, passManagement, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reference<?> register(Object serviceOrClass, String serviceName, Set<String> contracts, Set<String> qualifiers, boolean dynamic, boolean force)
	{
		return services.register(serviceOrClass, serviceName, contracts, qualifiers, dynamic, force);
	}

	/**
	 * Protected hook for subclasses; the replacement decision is made by the registry.
	 */
	protected Registration<?> optionallyReplaceRegistration(Registration<?> origRef, Registration<?> ref)
	{
		return services.optionallyReplaceRegistration(origRef, ref);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReady()
	{
		// Ready only when the registry and the lifecycle both report ready.
		return services.isReady() && lifecycle.isReady();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset()
	{
		// The lifecycle is reset before the registry. Both static fields are cleared whichever
		// instance this is, so the next startGlobalInstance is accepted.
		lifecycle.reset();
		services.reset();
		global = null;
		globalKey = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dump(PrintWriter out)
	{
		services.dump(out);
		// Flushed here so the dump is visible even if the caller never flushes the writer.
		out.flush();
	}
}
