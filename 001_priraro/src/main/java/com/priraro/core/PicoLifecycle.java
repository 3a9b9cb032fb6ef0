package com.priraro.core;

import com.priraro.common.api.Reference;
import com.priraro.core.api.Injector;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.Startup;
import com.priraro.core.inject.SimpleInjector;
import com.priraro.core.spi.ServicesControlTemplate;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Provides the basic/minimal lifecycle management on top of {@link Services}. This sort of service
 * is understood to be easily replaced as necessary or as desired.
 *
 */
public class PicoLifecycle
    implements LifecycleServices
{
    protected final ServicesControlTemplate services;
    protected final Preferences opts;
    /**
     * Count of one, and it is never re-armed. After the first stop, waitForStop returns
     * immediately, even across later starts.
     */
    protected final CountDownLatch shutdownLatch = new CountDownLatch(1);

    /**
     * @param services - the underlying {@link Services} interface.
     */
    public PicoLifecycle(ServicesControlTemplate services, Preferences opts)
    {
        this.services = services;
        this.opts = opts;
    }

    /* (non-Javadoc)
     * @see com.priraro.core.api.LifecycleServices#reset()
     */
    @Override
    public void reset()
    {
        // Registers this lifecycle only if none is registered yet, and makes sure an injector
        // exists before any startups run.
        registerPrimitiveSelf();
        Injector injector = getInjector();
        assert null != injector;
    }

    protected void registerPrimitiveSelf()
    {
        /*
         * register an instance of ourselves if and only if one doesn't already exist and/or is the one to be injected
         */
        List<Reference<LifecycleServices>> list = services.internalLookup(LifecycleServices.class, true);
        // At most one LifecycleServices registration is expected. Registering only when the list
        // is empty keeps repeated reset or start calls from adding duplicates.
        assert list.size() <= 1;
        if (list.isEmpty())
            services.registerPrimitiveSelf(this, null);
    }

    @Override
    public Object start(Runnable runBeforeStartup)
    {
        return start(null, runBeforeStartup, null);
    }

    @Override
    public Object start(Runnable runBeforeStartup, String[] args)
    {
        return start(null, runBeforeStartup, args);
    }

    @Override
    public Object start(Runnable runAtInit, Runnable runBeforeStartup, String[] args)
    {
        // Fixed order: reset, then runAtInit, then runBeforeStartup, then startups. The returned
        // key is always null.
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
        /*
         * keep this here to keep the abstraction simple and REQUIRE that these services be managed regardless of
         * "runlevel" or other possible semantics
         */
        for (Reference<Startup> startup : services.lookup(Startup.class)) {
            // get() is called only to obtain each Startup service; the object is discarded.
            Object s = startup.get();
            assert null != s;
        }
    }

    @Override
    public void stop(Object key)
    {
        // The key is ignored; any stop releases every waiter.
        shutdownLatch.countDown();
    }

    @Override
    public boolean isReady()
    {
        return services.isReady();
    }

    @Override
    public Injector getInjector()
    {
        Injector injector = services.getInjector();
        // A SimpleInjector is created and registered only when the services report none.
        if (null == injector) {
            injector = new SimpleInjector(services);
            Reference<?> ref = services.register(injector);
            assert null != ref;
        }
        return injector;
    }

    /**
     * Simple wait latch. Current implementation is very coarse.
     *
     * @param key
     */
    @Override
    public void waitForStop(Object key)
    {
        // Interruption does not end the wait; only the latch countdown in stop does.
        for (;;) {
            try {
                shutdownLatch.await();
                break;
            }
            catch (InterruptedException ignored) {
            }
        }
    }

}
