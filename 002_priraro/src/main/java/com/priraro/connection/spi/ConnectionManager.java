package com.priraro.connection.spi;

import com.priraro.inject.Contract;

/**
 * Reports platform network status, which is separate from the state of any ConnectionService.
 */
@Contract
public interface ConnectionManager
{
    /**
     * Is the platform online.  This does not necessarily mean connected as
     * transient network status changes will return true, but a network connection
     * may not be ready yet.
     *
     * @return true if the platform is online
     */
    boolean isOnline();
}
