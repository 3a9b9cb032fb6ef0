/*
 * Callback contract that receives the source ConnectionService and one Event value for a
 * connection or authentication change, and returns a boolean.
 */
package com.priraro.connection;

import com.priraro.inject.Contract;

@Contract
public interface ConnectionServiceListener
{
    enum Event
    {
        CONNECTING,
        CONNECTED,
        READY,
        DISCONNECTED,
        BAD_VERSION,
        BAD_CREDENTIALS,
        UNAUTHENTICATED,
        AUTHENTICATED
    }

    boolean onConnectionEvent(ConnectionService cs, Event event);
}
