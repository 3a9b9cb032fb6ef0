package com.priraro.spi.impl;

import com.priraro.spi.ServiceConnector;

import java.util.Set;

/**
 * Base class for service connectors for non-remote targets.
 * @param <T> the target.
 */
public abstract class AbstractServiceConnector<T> implements ServiceConnector<T>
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
        // This base supplies only the target filter; subclasses still implement getTarget and must
        // return a non-null target.
        return null;
    }
}
