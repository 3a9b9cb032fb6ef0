/*
 * Supplies the lifecycle implementation: create builds a new NanoLifecycle over the given services
 * template and preferences, whose constructor resets it so a context service is registered before
 * use.
 */
package com.priraro.core;

import com.priraro.common.api.Version;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.spi.LifecycleServicesFactory;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

@Singleton
@ServiceRank(2)
@Version("1.0.0-SNAPSHOT")
public class NanoLifecycleFactory implements LifecycleServicesFactory {

    @Override
    public LifecycleServices create(ServicesControlTemplate sct, Preferences opts) {
        return new NanoLifecycle(sct, opts);
    }

}
