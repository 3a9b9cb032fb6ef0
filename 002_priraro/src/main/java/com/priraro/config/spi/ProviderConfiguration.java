/*
 * Contract for one provider's configuration entry. It holds its module, file path, enabled and
 * default flags, the Configuration and the typed config bean.
 */
package com.priraro.config.spi;

import com.priraro.config.api.Configuration;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.config.api.ModuleBasedConfiguration;

import java.util.Set;

public interface ProviderConfiguration<T> extends EnableableConfiguration, ModuleBasedConfiguration, Cloneable {
    @Override
    String getModuleName();

    String getFileNamePath();

    void setFileNamePath(String pPath);

    @Override
    boolean isEnabled();

    boolean isDefaultConfig();

    Configuration getConfiguration();

    T getConfigBean();

    Set<Class> getConfigTypes();

    /**
     * A public clone that returns this type, so no cast is needed.
     */
    public ProviderConfiguration<T> clone();
}
