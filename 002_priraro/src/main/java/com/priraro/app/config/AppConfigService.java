package com.priraro.app.config;

import com.priraro.inject.Contract;
import com.priraro.spi.PlatformProvider;

/**
 * A service for the default configuration file.
 */
@Contract
public interface AppConfigService extends PlatformProvider {


    /**
     * The default typed configuration accessor for the app config bean.
     *
     * @return the config bean for the default config.
     *
     */
    public abstract AppConfigBean getConfig();

}
