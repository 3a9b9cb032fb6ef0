package com.priraro.config.spi;

import java.util.Map;
import java.util.Set;

/**
 * Represents any valid and real instance from a provider
 * 
 */
public interface ProviderServiceInstance<T> {
    
    public Provider<T> getProvider();
    
    public Set<Class<?>> getApiInterfaces();
    public Map<Class<?>,Set<Class<?>>> getProviderContractCapabilities();
    
    /**
     * Returns the object of type T that getProvider's provider produced.
     */
    public T getServiceInstance();

}
