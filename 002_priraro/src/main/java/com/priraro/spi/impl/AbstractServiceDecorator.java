package com.priraro.spi.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ServiceDecorator;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * Base class for local service decorators; the result of decorate invocation is ignored.
 * @param <T> the target type.
 */
public abstract class AbstractServiceDecorator<T> implements ServiceDecorator<T>
{
    /** {@inheritDoc} */
    @Override
    public void decorate(InvocationContext<T> ctx)
    {
        // A null delegate makes this decorator do nothing for the call.
        T delegate = getDelegate(ctx);
        if (delegate != null) {
            try {
                // The intercepted method is invoked reflectively on the delegate with the call's
                // own parameters, so the delegate must have that method. Its return value is
                // discarded.
                ctx.getMethod().invoke(delegate, ctx.getParameters());
                // ignore results
            }
            catch (IllegalAccessException ex) {
                // Wrapped because decorate declares no checked exceptions.
                throw new PlatformRuntimeException(ex);
            }
            catch (InvocationTargetException ex) {
                // Unwraps the reflection wrapper so the delegate's own exception becomes the
                // cause.
                throw new PlatformRuntimeException(ex.getCause());
            }
        }
    }

    /**
     * Get extension delegate for the specific targert implementation instance to be invoked.
     * Returns non-<code>null</code> extension instance to have it invoked, or <code>null</code>
     * extension instance if no extension should be invoked.
     *
     * @param ctx invocation context
     * @return the delegate or null if this delegate isn't applicable to the given context
     */
    protected abstract T getDelegate(InvocationContext<T> ctx);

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
}
