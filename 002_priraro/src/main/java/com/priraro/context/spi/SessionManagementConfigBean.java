package com.priraro.context.spi;

import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.inject.Optional;

import javax.inject.Named;

/**
 * This config is shared for cache and session management.
 */
@ConfigBean
@Named("SessionManagement")
public interface SessionManagementConfigBean
        extends EnableableConfiguration  // this is so that one can disable caching
{

    /**
     * Shared by cache and session management. Each limit is optional and may be left unset.
     */
    @Optional
    Integer getTimeToLiveSeconds();

    @Optional
    Integer getTimeToIdleSeconds();

    @Optional
    Integer getMaxElements();
}
