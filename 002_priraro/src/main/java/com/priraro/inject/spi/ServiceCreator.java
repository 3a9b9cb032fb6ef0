package com.priraro.inject.spi;

import com.priraro.config.spi.SystemProvider;
import com.priraro.core.api.Services;
import com.priraro.inject.Contract;

/**
 * This class exists only to provide a way for the predictable injector to
 * inject services.
 */
@Contract
public interface ServiceCreator extends SystemProvider {
    /**
     * Tag for this creator's enable switch. It is off unless enabled, per DEFAULT_ENABLED.
     */
    public static final String TAG_ENABLED = "PlatformServiceCreator";
    
    public static final boolean DEFAULT_ENABLED = false;
    
    /**
     * The two overloads take either an existing target instance or only the target's class.
     */
    public <T> ContextualInjector getInjector(Services services,
            final T target);
    
    public <T> ContextualInjector getInjector(Services services,
            final Class<T> targetClass);
    
}
