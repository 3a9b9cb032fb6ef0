/*
 * Configuration contract for an HTTP client that can be enabled or disabled, covering protocol and
 * port, timeouts, connection limits, retries, credentials, and SSL key and trust stores. Defaults
 * are string constants attached through DefaultValue, and some of them also name a system property
 * key. Settings with no default are marked Optional, and the credential and password getters carry
 * SecuritySensitive.
 */
package com.priraro.connection;

import com.priraro.common.api.Description;
import com.priraro.common.api.SecuritySensitive;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.inject.DefaultValue;
import com.priraro.inject.Optional;

/**
 * Configuration for http client.
 */
public interface HttpClientConfigBean extends EnableableConfiguration
{
    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * One default of 30 serves both the connection and socket timeouts, and both getters name the
     * same system property key, HttpClientConfig.timeout.
     */
    public static final String DEFAULT_TIMEOUT = "30";
    public static final String DEFAULT_MAX_CONNECTIONS = "200";
    public static final String DEFAULT_CREDENTIAL_TYPE = "cleartext";
    public static final String BROWSER_COMPATIBLE_HOSTNAME_VERIFIER = "BROWSER_COMPATIBLE_HOSTNAME_VERIFIER";
    public static final String STRICT_HOSTNAME_VERIFIER = "STRICT_HOSTNAME_VERIFIER";
    public static final String ALLOW_ALL_HOSTNAME_VERIFIER = "ALLOW_ALL_HOSTNAME_VERIFIER";
    public static final String DEFAULT_KEY_MANAGER_ALGORITHM = "SunX509";
    /**
     * These four values are the SSL types listed in the getSslType description, which takes them
     * as a plain optional string.
     */
    public static final String SSL_ANONYMOUS = "anonymous";
    public static final String SSL_ONE_WAY = "one_way";
    public static final String SSL_TWO_WAY = "two_way";
    public static final String SSL_TRUST_ALL_CERTS = "trust_all_certs";
    public static final String DEFAULT_PROTOCOL = "http";
    public static final String DEFAULT_PORT_STR = "8080";
    public static final String TAG_PORT = "httpclient.port";

    @Description("The protocol (e.g., http or https)")
    @DefaultValue(DEFAULT_PROTOCOL)
    String getProtocol();

    /**
     * Port is an Integer built from the string default 8080, with TAG_PORT named as its system
     * property key.
     */
    @DefaultValue(value = DEFAULT_PORT_STR, systemProperty = TAG_PORT)
    Integer getPort();

    @Description("The timeout for waiting for a connection")
    @DefaultValue(value = DEFAULT_TIMEOUT, systemProperty = "HttpClientConfig.timeout")
    Integer getConnectionTimeoutInSecs();

    @Description("The timeout for sockets")
    @DefaultValue(value = DEFAULT_TIMEOUT, systemProperty = "HttpClientConfig.timeout")
    Integer getSocketTimeoutInSecs();

    /**
     * The cap on simultaneous connections defaults to 200 through DEFAULT_MAX_CONNECTIONS.
     */
    @Description("The maximum number of connections to allow at once")
    @DefaultValue(DEFAULT_MAX_CONNECTIONS)
    Integer getMaxConnections();

    @Description("The number of retries to make before failing the request")
    @Optional
    Integer getRetryCount();

    @Description("The username associated with the connection")
    @Optional
    String getUsername();

    @Description("The credential associated with the connection")
    @Optional
    @SecuritySensitive
    String getCredential();  //todo: change this to char[]

    /**
     * Credential type is the one credential-related setting with a default, cleartext.
     */
    @DefaultValue(DEFAULT_CREDENTIAL_TYPE)
    String getCredentialType();

    //@todo: check that this is required for manual or config
    @SuppressWarnings({"UnusedDeclaration"})
    @Optional
    String getAuthority();

    @Optional
    @Description("SSL connection type : anonymous, one_way, two_way, trust_all_certs.")
    String getSslType();

    @Optional
    String getHostNameVerifier();

    /**
     * A keystore is given as a path plus a password, and the key inside it is selected by alias
     * and opened with its own password.
     */
    @Optional
    @Description("The fully qualified path to the keystore file")
    String getKeyStorePath();

    @SecuritySensitive
    @Description("The password to open the keystore file")
    @Optional
    String getKeyStorePassword();     //todo: change this to char[]

    @Description("The alias to find the key within the keystore")
    @Optional
    String getKeyAlias();

    @SecuritySensitive
    @Description("The password to the key corresponding to the alias")
    @Optional
    String getKeyPassword();  //todo: change this to char[] 

    @Optional
    @Description("The fully qualified path to the trust store file")
    String getTrustStorePath();

    @Optional
    @Description("The password to the trust store file")
    @SecuritySensitive
    String getTrustStorePassword();  //todo: change this to char[]
}
