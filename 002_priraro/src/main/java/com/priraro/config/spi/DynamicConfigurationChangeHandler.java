package com.priraro.config.spi;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformException;
import com.priraro.inject.Contract;
import com.priraro.spi.PlatformProvider;

import java.util.Set;

/**
 * Two phases: prepare first, then commit on success or rollback if prepare throws. Keep prepare
 * light and leave heavy work for commit. stash and extras are passed to all three calls.
 */
@Contract
public interface DynamicConfigurationChangeHandler<T> extends PlatformProvider {

    /**
     * Will be called when the {@link ProviderConfiguration} is updated with the value of the {@link com.priraro.config.api.Dynamic}
     * {@link com.priraro.attributes.api.Attribute} that changed.
     * @param config
     */
    void prepare(ProviderConfiguration<T> config, MVMap<ProviderConfiguration<?>, Object> stash, Set<Object> extras) throws PlatformException;

    /**
     * Will be called when an exception is thrown in the prepare method.
     * @param config
     * @param stash
     * @param extras
     * @throws PlatformException
     */
    void rollback(ProviderConfiguration<T> config, MVMap<ProviderConfiguration<?>, Object> stash, Set<Object> extras) throws PlatformException;

    /**
     * Will be called after prepare is successfully called.  Make sure any heavy weight actions happen in
     * this method.
     * @param config
     * @param stash
     * @param extras
     * @throws PlatformException
     */
    void commit(ProviderConfiguration<T> config, MVMap<ProviderConfiguration<?>, Object> stash, Set<Object> extras) throws PlatformException;
}
