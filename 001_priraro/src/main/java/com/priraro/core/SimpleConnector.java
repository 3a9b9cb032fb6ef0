/*
 * Wraps a target object, taken from a Reference once at construction, as a ServiceConnector. The
 * first getTarget or postConstruct call injects the target and runs its own postConstruct, under
 * this object's lock so that it happens once. preDestroy and close are passed through to the
 * target only when it implements those interfaces.
 */
package com.priraro.core;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PreDestroy;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ServiceConnector;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

/**
 * Connector that lazily injects and post-constructs its target on first use and forwards the
 * pre-destroy and close callbacks to it.
 */
class SimpleConnector
    extends SimpleReference implements ServiceConnector, PostConstruct, PreDestroy, Closeable
{

    private Injector injector;
    /**
     * Set before injection starts, so a second call, including a reentrant one from the target's
     * own postConstruct on the same thread, skips the work rather than injecting twice.
     */
    private boolean injected;

    SimpleConnector(Reference<?> targetRef, Injector injector)
    {
        // Resolves the reference now, so the wrapped object stays fixed for this connector's
        // lifetime.
        super(targetRef.get());
        this.injector = injector;
    }

    /* (non-Javadoc)
     * @see com.priraro.spi.ServiceConnector#getVersion()
     */
    @Override
    public String getVersion()
    {
        return "2.2.0";
    }

    /* (non-Javadoc)
     * @see com.priraro.spi.ServiceConnector#getSupportedTargets()
     */
    @Override
    public Set<Class<?>> getSupportedTargets()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.priraro.spi.ServiceConnector#getTarget(com.priraro.spi.InvocationContext)
     */
    @Override
    public synchronized Object getTarget(InvocationContext ctx)
    {
        if (!injected)
            postConstruct();
        return get();
    }

    /*
     * (non-Javadoc)
     * @see com.priraro.core.api.PostConstruct#postConstruct()
     */
    @Override
    public synchronized void postConstruct()
    {
        if (!injected) {
            injected = true;
            Object t = get();
            injector.inject(t);
            if (PostConstruct.class.isInstance(t))
                PostConstruct.class.cast(t).postConstruct();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.priraro.core.api.PreDestroy#preDestroy()
     */
    @Override
    public void preDestroy()
    {
        // Not synchronized and not checked against the injected flag, so the target's preDestroy
        // runs even if it was never injected.
        Object t = get();
        if (PreDestroy.class.isInstance(t))
            PreDestroy.class.cast(t).preDestroy();
    }

    /*
     * (non-Javadoc)
     * @see java.io.Closeable#close()
     */
    @Override
    public void close()
        throws IOException
    {
        Object t = get();
        if (Closeable.class.isInstance(t))
            Closeable.class.cast(t).close();
    }

}
