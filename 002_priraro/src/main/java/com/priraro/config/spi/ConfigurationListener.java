package com.priraro.config.spi;

import com.priraro.inject.Contract;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Contract
/**
 * For listening to configuration changes.
 * 
 * Implementations of this can be Provider implementations, listeners or
 * other logic that registers and wraps a Provider implementation.
 */
public interface ConfigurationListener {
    
    public enum Type {ADDED, ADDING, UPDATING, UPDATED, REMOVING, REMOVED, CHANGED};

    /**
     * Receives the affected configurations grouped by Type, together with the ConfiguredProviders
     * instance holding them.
     */
    void onConfigurationChange(ConfiguredProviders providers, Map<Type, Set<ProviderConfiguration<?>>> changes, List<?> existingServices);
}
