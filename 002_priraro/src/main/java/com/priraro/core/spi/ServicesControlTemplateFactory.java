package com.priraro.core.spi;

import com.priraro.common.MVMap;
import com.priraro.config.spi.SystemProvider;
import com.priraro.core.Registration;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.Services;
import com.priraro.inject.Contract;

/**
 * ServicesControlTemplateFactory SPI.
 */
@Contract
public interface ServicesControlTemplateFactory extends SystemProvider {
    /**
     * Creates new instance of ServicesControlTemplate.
     */
    ServicesControlTemplate create(final MVMap<String, Registration> reg, final Services parent, final Preferences options);
}
