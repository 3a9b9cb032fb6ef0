package com.priraro.connection;

import com.priraro.inject.Contract;
import com.priraro.inject.Dynamic;

/**
 * This interface provides the tryConnect method and other status information for the Client
 * side of the connection to the magnet server.
 */
@Dynamic
@Contract
public interface ConnectionService
{
    /**
     * Starts a connection attempt; the other methods report connection, authentication and
     * in-progress state separately.
     */
    void tryConnect();

    boolean isConnected();

    boolean isAuthenticated();

    boolean isConnecting();

    /**
     * Returns the base url for this connection.
     *
     * @return the base url
     */
    String getBaseUri();
}
