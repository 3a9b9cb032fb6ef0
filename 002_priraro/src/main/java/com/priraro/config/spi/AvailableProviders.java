/*
 * Contract for the registry of providers. It finds providers as a whole, by ConfiguredByDef, by
 * module or by name, and it adds or removes them.
 */
package com.priraro.config.spi;

import com.priraro.inject.Contract;

import java.util.Set;

@Contract
public interface AvailableProviders extends SystemProvider
{

    /**
     * @return all of the current providers.
     */
    Set<Provider<?>> getProviders();

    Set<Provider<?>> getProviders(ConfiguredByDef annotation, boolean noDefault);


    Set<Provider<?>> getProviders(String moduleName);

    Provider<?> getProvider(String name);

    void addProvider(Provider<?> p);

    boolean removeProvider(Provider<?> p);
}
