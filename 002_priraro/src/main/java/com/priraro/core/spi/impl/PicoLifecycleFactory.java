/*
 * Factory that turns a services control template and preferences into a PicoLifecycle; marked as
 * singleton with service rank 0.
 */
package com.priraro.core.spi.impl;

import com.priraro.common.api.Version;
import com.priraro.core.PicoLifecycle;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.spi.LifecycleServicesFactory;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

@Singleton
@ServiceRank(0)
@Version("1.0.0-SNAPSHOT")
public class PicoLifecycleFactory implements LifecycleServicesFactory {
    // impl: LifecycleServicesFactory
    @Override
    public LifecycleServices create(ServicesControlTemplate sct, Preferences opts) {
        // A new lifecycle is built on every call and nothing is cached.
        LifecycleServices lifecycle = new PicoLifecycle(sct, opts);
        return lifecycle;
    }
}
