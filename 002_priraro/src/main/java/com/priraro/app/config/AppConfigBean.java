package com.priraro.app.config;

import com.priraro.common.api.Description;
import com.priraro.config.api.ConfigBean;
import com.priraro.inject.DefaultValue;
import com.priraro.inject.Dynamic;
import com.priraro.inject.Optional;

import javax.inject.Named;

/**
 * A configuration bean for Magnet applications to store general
 * information about the application.
 */
@Dynamic
@ConfigBean
@Named(AppConfigBean.NAME)
public interface AppConfigBean {
    static final String NAME = "AppConfig";
    /**
     * Also serves as the default for getSystemUsername, so changing it changes both the default
     * application name and the default system user name.
     */
    static final String DEFAULT_NAME = "Magnet Application";
    /**
     * Default version when no application version is configured.
     */
    static final String DEFAULT_VERSION = "0.0.0";


    /**
     * Get the current application name.
     *
     * @return The current application name.
     *
     */
    @Description("The current application name")
    @DefaultValue(DEFAULT_NAME)
    public abstract String getApplicationName();


    /**
     * Get the current application version.
     *
     * @return The current application version.
     */
    @Description("The current application version")
    @DefaultValue(DEFAULT_VERSION)
    public abstract String getApplicationVersion();

    /**
     * The system user name convention used when a virtual root admin user is
     * used for executing actions.
     *
     * @return The system user name convention used when a virtual root
     * admin user is used for executing actions.
     *
     */
    @Description("The system user name (i.e., the virtual root admin user name)")
    @DefaultValue(DEFAULT_NAME)
    public abstract String getSystemUsername();

    /**
     * Get the application system user email address.
     *
     * @return The application system user email address.
     */
    @Description("The system user email address")
    @Optional
    public abstract String getSystemEmailAddress();


    /**
     * Get the application system user reply to email address.
     *
     * @return The application system user reply to email address.
     */
    @Description("The system user reply-to email address")
    @Optional
    public abstract String getSystemReplyToEmailAddress();


    /**
     * Get the URL to this application to be used for building URLs. This
     * typically points at a public web server fronting this application.
     *
     * @return The URL to this application to be used for building URLs.
     */
    @Description("The base URL for the application (for the server)")
    @Optional
    public abstract String getApplicationUrl();


    /**
     *  A semi-colon delimited map of platform to download Url for mobile apps
     *  (e.g., ios=url1;android=url2).
     *
     * @return  A semi-colon delimited map of platform to download Url for mobile apps
     */
    @Description("This is a semi-colon delimited map of platform to download Url for mobile apps (e.g., ios=<url1>;android=<url2>)")
    @Optional
    public abstract String getMobileApplicationUrlMap();

    @Description("The system base locale")
    @Optional
    public abstract String getLocale();

}
