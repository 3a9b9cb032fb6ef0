package com.priraro.core.spi;

import com.priraro.config.spi.SystemProvider;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.inject.Contract;

/**
 * Lifecycle Core Factory.
 */
@Contract
public interface LifecycleServicesFactory extends SystemProvider {
    /**
     * Factory method creating the instance of {@link LifecycleServices}.
     */
    LifecycleServices create(final ServicesControlTemplate sct, final Preferences opts);
}
