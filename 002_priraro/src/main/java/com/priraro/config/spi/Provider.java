package com.priraro.config.spi;

import com.priraro.common.api.Named;
import com.priraro.inject.Contract;

import java.util.Map;
import java.util.Set;

@Contract
public interface Provider<T> extends Named 
{
    /**
     * Get a Name that can be used to identify this provider
     */
    @Override
    public String getName();

    /**
     * Get a description of this provider.
     */
    public String getDescription();

    /**
     * Get a version for this provider
     */
    public String getVersion();

    /**
     * @param c Optional configuration that is used to create this instance
     */
    public T create(ProviderConfiguration<?> c, ConfiguredByDef by, ClassLoader cl);

    public Set<Class<?>> getConfigTypes();
    /**
     * Returns a {@link Set} of {@link ConfiguredByDef} matches.
     */
    public Set<ConfiguredByDef> getConfiguredByTypes();

    /**
     * Returns the {@link Set} of interfaces that this provider can produce.
     */
    public Set<Class<?>> getApiInterfaces();

    
    /**
     * If this provider is implementing other providers (such as an attribute provider), those
     * (types of) providers will be returned in this set
     */
    public Set<Class<?>> getContractsOf();
    
    /**
     * The class is resolved through the given loader, as with create, rather than through this
     * interface's loader.
     */
    public Class<?> getImplementationClass(ClassLoader cl);

    /**
     * Maps each contract type to the set of classes given for it.
     */
    public Map<Class<?>,Set<Class<?>>> getProviderContractCapabilities();
}
