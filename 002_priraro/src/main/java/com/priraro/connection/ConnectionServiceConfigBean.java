/*
 * Configuration contract for the client side of a connection, registered as a config bean under
 * the name in NAME and inheriting every HTTP setting of HttpClientConfigBean. Each getter is one
 * setting that carries a description, a default from the string constants here, or an Optional
 * marker. Defaults are strings even for the boolean flags, so "false" and "true" feed
 * isAutoConnect, isTestAtStartup and isMagnetServer.
 */
package com.priraro.connection;

import com.priraro.common.api.Description;
import com.priraro.config.api.ConfigBean;
import com.priraro.inject.DefaultValue;
import com.priraro.inject.Optional;

import javax.inject.Named;

/**
 * Configuration bean that the Client can ask for.
 */
@ConfigBean
@Named(ConnectionServiceConfigBean.NAME)
public interface ConnectionServiceConfigBean extends HttpClientConfigBean
{
    public static final String NAME = "ConnectionService";
    public static final String DEFAULT_CONTEXT_PATH = "rest";
    public static final String DEFAULT_HOSTNAME = "localhost";
    public static final String TAG_HOSTNAME = "httpclient.hostname";
    public static final String DEFAULT_AUTO_CONNECT = "false";
    public static final String DEFAULT_TEST_AT_STARTUP = "true";
    public static final String DEFAULT_IS_MAGNET_SERVER = "true";
    public static final String DEFAULT_TEST_URL = "_magnet_server_info";

    @Description("Is the client ready for connection")
    @Optional
    boolean isActive();

    @Description("Should client auto-connect to server")
    @DefaultValue(DEFAULT_AUTO_CONNECT)
    boolean isAutoConnect();

    @Description("If we should make a test connection at startup.")
    @DefaultValue(DEFAULT_TEST_AT_STARTUP)
    boolean isTestAtStartup();

    @Description("If we should treat the remote server as a magnet server.")
    @DefaultValue(DEFAULT_IS_MAGNET_SERVER)
    boolean isMagnetServer();

    @Description("The Url to use when verifying availability.")
    @DefaultValue(DEFAULT_TEST_URL)
    String getTestUrl();

    /**
     * Hostname defaults to DEFAULT_HOSTNAME, and TAG_HOSTNAME is named as the system property key
     * for this setting.
     */
    @DefaultValue(value = DEFAULT_HOSTNAME, systemProperty = TAG_HOSTNAME)
    String getHostname();

    @Description("The context root (e.g., /rest)")
    @DefaultValue(DEFAULT_CONTEXT_PATH)
    String getContext();

    //optional items
    @Optional
    String getApplicationId();

    @Optional
    String getDeviceToken();
}
