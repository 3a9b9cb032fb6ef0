/*
 * Creates PicoServices containers over a given registration map and parent. It also offers one
 * lazily built, process-wide container, obtained through whichever ServicesControlTemplateFactory
 * the Environment provides and cached in a static field.
 */
package com.priraro.core.spi.impl;

import com.priraro.common.MVMap;
import com.priraro.common.api.Version;
import com.priraro.config.common.Environment;
import com.priraro.core.PicoServices;
import com.priraro.core.Registration;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesLockable;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.core.spi.ServicesControlTemplateFactory;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

/**
 * PicoServicesFactory: jsr330 factory impl.
 */
@Singleton
@ServiceRank(3)
@Version("1.0.0-SNAPSHOT")
public class PicoServicesFactory implements ServicesControlTemplateFactory {
    /**
     * Static, so the global container is shared by all instances and callers.
     */
    private static ServicesControlTemplate services;
    
    // ctors
    public PicoServicesFactory() {
    }
    
    // impl: ServicesControlTemplateFactory
    @Override
    public ServicesControlTemplate create(MVMap<String, Registration> map,
            Services parent, Preferences options) {
        final PicoServices services = new PicoServices(map, parent);
        return services;
    }
    
 // static convenience
    static public ServicesLockable getGlobalServices() {
        return getGlobalServices(null);
    }
    /**
     * Synchronized on the class so concurrent first calls create just one container. mode only
     * takes effect on the first, creating call; later calls return the cached one and ignore it.
     */
    static public synchronized ServicesLockable getGlobalServices(String mode) {
        if (null == services) {
            if (null != mode) {
                Environment.getInstance().setMode(mode);
            }
            final ServicesControlTemplateFactory factory =
                    Environment.getInstance().getSystemProvider(ServicesControlTemplateFactory.class, true);
            // All arguments are null when creating the global container.
            services = factory.create(null, null, null);
            assert(null != services);
        }
        return services;
    }
}
