/*
 * Runs the platform lifecycle over a shared registry. start resets, runs the optional init and
 * pre-startup callbacks in that order, then fetches each Startup service, and returns null as its
 * key. stop only opens a one-shot latch, and waitForStop blocks until it opens, so the first stop
 * releases every waiting thread.
 */
package com.priraro.core;

import com.priraro.common.api.Reference;
import com.priraro.config.common.Environment;
import com.priraro.core.api.Injector;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.Startup;
import com.priraro.core.inject.SimpleInjector;
import com.priraro.core.spi.ServicesControlTemplate;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * <p>Lifecycle manager for the system.</p>
 */
public class PicoLifecycle implements LifecycleServices
{
	protected final ServicesControlTemplate services;
	protected final Preferences opts;
	/**
	 * Created with a count of one, so the first stop releases waiters and later stops change
	 * nothing.
	 */
	protected final CountDownLatch shutdownLatch;

	public PicoLifecycle(final ServicesControlTemplate services, final Preferences opts)
	{
		this.shutdownLatch = new CountDownLatch(1);
		this.services = services;
		this.opts = opts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset()
	{
		this.registerPrimitiveSelf();
		final Injector injector = this.getInjector();
		assert null != injector;
	}

	protected void registerPrimitiveSelf()
	{
		// Registers this lifecycle only when none is found, so repeated resets add no duplicate;
		// at most one is assumed.
		final List<Reference<LifecycleServices>> list = this.services.internalLookup(LifecycleServices.class, true);
		assert list.size() <= 1;
		if (list.isEmpty())
		{
			services.registerPrimitiveSelf(this, null);
		}
	}

	@Override
	public Object start(final Runnable runBeforeStartup)
	{
		return start(null, runBeforeStartup, null);
	}

	@Override
	public Object start(Runnable runBeforeStartup, String[] args)
	{
		return start(null, runBeforeStartup, args);
	}

	@Override
	public Object start(final Runnable runAtInit, final Runnable runBeforeStartup, final String[] args)
	{
		// Reset comes first so that the lifecycle and an injector are registered before the
		// callbacks run.
		reset();

		if (null != runAtInit)
			runAtInit.run();

		if (null != runBeforeStartup)
			runBeforeStartup.run();

		handleStartups();
		return null;
	}

	protected void handleStartups()
	{
		boolean isToolMode = Environment.getInstance().isToolMode();
		for (final Reference<Startup> startup : this.services.lookup(Startup.class))
		{
			// In tool mode, a Startup is fetched only when its ServiceInfo reports it active;
			// otherwise every Startup is fetched.
			if (isToolMode)
			{
				final ServiceInfo si = this.services.getServiceInfo(startup);
				if (si.isActive())
				{
					startup.get();
				}
			} else
			{
				startup.get();
			}
		}
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void stop(final Object key)
	{
		this.shutdownLatch.countDown();
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReady()
	{
		return this.services.isReady();
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public Injector getInjector()
	{
		Injector injector = this.services.getInjector();
		// When the registry has no injector, a SimpleInjector is built over it and registered, so
		// the next call finds it there.
		if (null == injector)
		{
			injector = new SimpleInjector(services);

			final Reference<?> ref = services.register(injector);
			assert null != ref;
		}
		return injector;
	}

	@Override
	public void waitForStop(final Object key)
	{
		boolean done = false;
		do
		{
			try
			{
				// An interrupt does not end the wait; the loop retries until the latch opens.
				shutdownLatch.await();
				done = true;
			} catch (InterruptedException e)
			{
				// ignore
			}
		} while (!done);
	}
}
