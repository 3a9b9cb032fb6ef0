package com.priraro.spi.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ProviderEvent;
import com.priraro.spi.ServiceListener;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 *
 * Base class for service listeners.
 *
 * @param <T> the target.
 */
public abstract class AbstractServiceListener<T> implements ServiceListener<T>
{
    /**
     * A null return value indicates that the provider should be applied to all targets.
     * Override if this provider applies only to one or more targets.
     *
     * @return null indicating that this provider can be applied to all targets
     * @see ServiceProvider#getSupportedTargets()
     */
    @Override
    public Set<Class<?>> getSupportedTargets()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void onResultEvent(InvocationContext<T> ctx, ProviderEvent evt)
    {
        // The delegate is chosen with the event in view, so selection can depend on the call's
        // outcome.
        T delegate = getDelegate(ctx, evt);
        if (delegate != null) {
            try {
                // The delegate receives the original call's parameters, not the event. Any return
                // value is ignored.
                ctx.getMethod().invoke(delegate, ctx.getParameters());
            }
            catch (IllegalAccessException ex) {
                // Wrapped because onResultEvent declares no checked exceptions.
                throw new PlatformRuntimeException(ex);
            }
            catch (InvocationTargetException ex) {
                // Unwraps so the listener delegate's own exception becomes the cause.
                throw new PlatformRuntimeException(ex.getCause());
            }
        }
    }

    /**
     * Get extension delegate for the specific target implementation instance to be invoked.
     * Returns non-<code>null</code> extension instance to have it invoked, or <code>null</code>
     * extension instance if no extension should be invoked.
     *
     * @param ctx the invocation context
     * @param evt the event
     * @return the delegate or null if this delegate isn't applicable to the given context
     */
    protected abstract T getDelegate(InvocationContext<T> ctx, ProviderEvent evt);
    
}
