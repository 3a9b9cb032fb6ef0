package com.priraro.spi.impl;

import com.priraro.spi.InvocationContext;
import com.priraro.spi.ServiceValidator;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * Base class for service validators for non-remote targets.
 * @param <T> the target.
 */
public abstract class AbstractServiceValidator<T> implements ServiceValidator<T>
{
    /**
     * A null return value indicates that the provider should be applied to all targets.
     * Override if this provider applies only to one or more targets.
     *
     * @return null indicating that this provider can be applied to all targets
     * @see com.priraro.core.spi.ServiceProvider#getSupportedTargets()
     */
    @Override
    public Set<Class<?>> getSupportedTargets()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void validate(InvocationContext<T> ctx) throws Throwable
    {
        // A null delegate means this validator accepts the call.
        T delegate = getDelegate(ctx);
        if (delegate != null) {
            try {
                // Returning normally means the call is allowed; the delegate's return value is
                // ignored.
                ctx.getMethod().invoke(delegate, ctx.getParameters());
            }
            catch (InvocationTargetException ex) {
                // The delegate's rejection reaches the caller unwrapped, exactly as it threw it.
                throw ex.getCause();
            }
        }
    }

    /**
     * Get extension delegate for the specific target implementation instance to be invoked.
     * Returns non-<code>null</code> extension instance to have it invoked, or <code>null</code>
     * extension instance if no extension should be invoked.
     *
     * @param ctx the invocation context
     * @return the delegate or null if this delegate isn't applicable to the given context
     */
    protected abstract T getDelegate(InvocationContext<T> ctx);

}
