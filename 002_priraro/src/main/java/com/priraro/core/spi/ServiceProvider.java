package com.priraro.core.spi;

import com.priraro.spi.PlatformProvider;

import java.util.Set;

/**
 * Service Provider Interface.
 */
public interface ServiceProvider extends PlatformProvider {
    /**
     * To be implemented by concrete ServiceProvider.
     * 
     * @return Classes that are supported service targets.
     */
    Set<Class<?>> getSupportedTargets();
}
