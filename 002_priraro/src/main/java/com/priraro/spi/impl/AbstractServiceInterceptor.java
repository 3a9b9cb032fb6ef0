package com.priraro.spi.impl;

import com.priraro.spi.InterceptorInvocationContext;
import com.priraro.spi.ServiceInterceptor;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * Base class for service interceptors.
 * @param <T> the service class
 */
public abstract class AbstractServiceInterceptor<T> implements ServiceInterceptor<T>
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
    public Object intercept(InterceptorInvocationContext<T> ctx) throws Throwable
    {
        // A non-null delegate replaces the rest of the chain: proceed is never called, so later
        // interceptors and the target are skipped.
        T delegate = getDelegate(ctx);
        Object result = null;
        if (delegate != null) {
            try {
                // Only InvocationTargetException is caught; IllegalAccessException escapes
                // unchanged through throws Throwable.
                result = ctx.getMethod().invoke(delegate, ctx.getParameters());
            }
            catch (InvocationTargetException ex) {
                // Rethrows the delegate's exception unwrapped, as the target itself would.
                throw ex.getCause();
            }
        }
        else {
            ctx.proceed();
            // getResult rethrows the stored exception when the downstream call failed.
            result = ctx.getResultEvent().getResult();
        }
        return result;
    }

    /**
     * Get extension delegate for the specific target implementation instance to be invoked.
     * Returns non-<code>null</code> extension instance to have it invoked, or <code>null</code>
     * extension instance if no extension should be invoked.
     *
     * @param ctx invocation context
     * @return the delegate or null if this delegate isn't applicable to the given context
     */
    protected abstract T getDelegate(InterceptorInvocationContext<T> ctx);
    
}
