/*
 * Hands callers the application configuration bean: the constructor receives an AppConfigBean by
 * injection, and getConfig returns that same instance. The ConfiguredBy annotation names the
 * nested DefaultConfigBean as the default configuration. Its getters return the interface's
 * default constants for name, version and system user, and null for each optional setting.
 */
package com.priraro.app.config.impl;

import com.priraro.app.config.AppConfigBean;
import com.priraro.app.config.AppConfigService;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.inject.ServiceRank;

import javax.inject.Inject;

@ConfiguredBy(value = AppConfigBean.class, defaultConfig = DefaultAppConfigService.DefaultConfigBean.class)
@ServiceRank(4)
public class DefaultAppConfigService implements AppConfigService {

    private final AppConfigBean cfg;

    @Inject
    public DefaultAppConfigService(final AppConfigBean cfg) {
        // The field is final and set only here, so every getConfig call returns the bean that was
        // injected.
        this.cfg = cfg;
    }


    @Override
    public AppConfigBean getConfig() {
        return cfg;
    }

    @Override
    public String getVersion() {
        // The reported version is a fixed literal and is not read from the config bean.
        return "1.0.0-SNAPSHOT";
    }

    public final static class DefaultConfigBean implements AppConfigBean {

        @Override
        public String getApplicationName() {
            return DEFAULT_NAME;
        }

        @Override
        public String getApplicationVersion() {
            return DEFAULT_VERSION;
        }

        @Override
        public String getSystemUsername() {
            // Reuses DEFAULT_NAME, the same default that getSystemUsername declares through
            // @DefaultValue on the interface.
            return DEFAULT_NAME;
        }

        @Override
        public String getSystemEmailAddress() {
            // Null matches the @Optional marking on the interface, so no default email is
            // supplied.
            return null;
        }

        @Override
        public String getSystemReplyToEmailAddress() {
            return null;
        }

        @Override
        public String getApplicationUrl() {
            return null;
        }


        @Override
        public String getMobileApplicationUrlMap() {
            return null;
        }


        @Override
        public String getLocale() {
            return null;
        }
    }

}
