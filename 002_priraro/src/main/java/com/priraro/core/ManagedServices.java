package com.priraro.core;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class used to set up and use a simple local NanoService infrastructure.
 * <p>
 * Use this for simple servers that don't want to meshify. 
 * <p>
 * Typically you would use
 * <code><pre>final ManagedServices services = ManagedServices.start();
 *     try
 *     {
 *         //populate services here
 *         ...
 *         
 *         //run parts of your code here
 *         ...
 *     }
 *     finally
 *     {
 *          services.stop();
 *     }
 * </pre></code>
 * or the more concise <code><pre>ManagedServices.run(new Runnable(){
 *              public void run()
 *              {
 *                 //populate services here
 *                 ...
 *                 
 *                 //run parts of your code here
 *                 ...
 *              }
 *         }
 * </pre></code>
 */
public class ManagedServices
{
    /**
     * Handle from startGlobalInstance; non-null only while the global instance is running. start
     * sets it, and the last stop clears it.
     */
    private static Object key;
    /**
     * Count shared by every ManagedServices handle; the global instance is stopped when it drops
     * back to zero.
     */
    private static final AtomicInteger refCount = new AtomicInteger(0);
    /**
     * Points at the shared counter until this handle is stopped or resumed; null makes stop a
     * no-op for this handle.
     */
    private volatile AtomicInteger myRefCount = refCount;
    
    public static int getRefCount()
    {
        return refCount.intValue();
    }
    
    /**
     * Resuming services, useful for spawning threads within the scope
     * of this session.
     * @return A ManagedServices with reference to the currently running Service.
     */
    public static synchronized ManagedServices resume()
    {
        assert (refCount.intValue() > 0);
        ManagedServices oms = new ManagedServices();
        int val = refCount.decrementAndGet();
        assert (val > 0);
        oms.myRefCount = null;
        return oms;
    }
    
    public static synchronized ManagedServices start()
    {
        return start(null,null);
    }

    /**
     * Start the services, optionally specify the runnable that will be ran prior to the Statup callback listeners can be added
     * @param ranIfFirstInitialization optionally specify the runnable that will be ran prior to the Startup callback listeners that can be added to this
     *  context's ServicesEventPublisher.getControlServices()
     * @return a ManagedServices that should call ManagedServices.stop() in a finally block
     * 
     */
    public static ManagedServices start(Runnable ranIfFirstInitialization, Runnable ranIfFirstPreStartup)
    {
        if (null == key)
        {
            if (null != ranIfFirstInitialization)
                ranIfFirstInitialization.run();
            NanoServices services = NanoServices.getGlobalInstance();
            key = NanoServices.startGlobalInstance(services, ranIfFirstPreStartup, (String[])null);
        }
        return new ManagedServices();
    }

    /**
     * Every new handle counts as one reference and must be matched by exactly one stop.
     */
    private ManagedServices()
    {
        myRefCount.incrementAndGet();
    }

    public Reference<?> register(Object serviceOrClass)
    {
        NanoServices services = NanoServices.getGlobalInstance();
        Reference<?> ref = services.register(serviceOrClass);
        return ref;
    }    

    public Reference<?> register(Object serviceOrClass, Collection<String> extraContracts, Boolean passOwnership)
    {
        NanoServices services = NanoServices.getGlobalInstance();
        Reference<?> ref = services.register(serviceOrClass, extraContracts, passOwnership);
        return ref;
    }    
    
    public Reference<?> register(Object serviceOrClass, String serviceName, Set<String> contracts, Set<String> qualifiers, 
            boolean dynamic, Integer serviceRanking, boolean force, Boolean passOwnership)
    {
        NanoServices services = NanoServices.getGlobalInstance();
        Reference<?> ref = services.register(serviceOrClass, serviceName, null, contracts, 
                    qualifiers, dynamic, serviceRanking, force, passOwnership);
        return ref;
    }
    
    public synchronized void stop()
    {
        stop(null);
    }
    
    /**
     * A second call on the same handle does nothing, because the counter is detached after the
     * first.
     */
    public void stop(Runnable ranIfLast)
    {
        if (null != myRefCount)
        {
            // Only the call that takes the shared count to zero runs ranIfLast and shuts the
            // global instance down.
            if (0 == myRefCount.decrementAndGet())
            {
                try
                {
                    if (null != ranIfLast)
                        ranIfLast.run();
                    NanoServices.stopGlobalInstance(key);
                }
                finally
                {
                    // Cleared even if ranIfLast or the shutdown throws, so the next start
                    // re-initializes.
                    key = null;
                }
            }
            myRefCount = null;
        }
    }

    /**
     * Bracket the code at {@code runnable} with a ManagedServices start() and stop().
     * @param runnable
     */
    public static void run(Runnable runnable)
    {
        ManagedServices services = start();
        try
        {
            runnable.run();
        }
        finally
        {
            services.stop();
        }
    }
    
    /**
     * Bracket the code at {@code callable} with a ManagedServices start() and stop().
     * @param callable
     */
    public static <T>T call(Callable<T> callable)
    {
        ManagedServices services = start();
        try
        {
            return callable.call();
        }
        catch (Exception e)
        {
            throw new PlatformRuntimeException(e);
        }
        finally
        {
            services.stop();
        }
    }
}
