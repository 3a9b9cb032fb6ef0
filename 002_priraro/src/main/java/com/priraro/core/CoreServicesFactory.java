/*
 * Creates a CoreServices over the given registration map and parent Services, and applies opts as
 * its default preferences before returning it.
 */
package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.api.Version;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.Services;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.core.spi.ServicesControlTemplateFactory;

import javax.inject.Singleton;

/**
 * Factory for core services instances
 * 
 */
@Singleton
@Version("1.0.0-SNAPSHOT")
public class CoreServicesFactory implements ServicesControlTemplateFactory {
    
    /*
     * (non-Javadoc)
     * @see com.priraro.core.spi.ServicesControlTemplateFactory#create(MVMap , com.priraro.core.api.Services, com.priraro.core.api.Preferences)
     */
    @Override
    public ServicesControlTemplate create(final MVMap<String, Registration> map,
                                          final Services parent,
                                          final Preferences opts) {
        // A new CoreServices is built on each call; the factory keeps no state between calls.
        final CoreServices services = new CoreServices(map, parent);
        services.setDefaultPreferences(opts);
        return services;
    }
    
}
