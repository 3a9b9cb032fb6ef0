package com.priraro.connection.spi;

import com.priraro.common.api.Named;
import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.inject.Contract;

import java.util.List;

/**
 * SPI for creating a ConnectionService instance.
 */
@Contract
public interface ConnectionServiceProvider extends Named
{
    /**
     * Return the protocols (e.g., http, https) supported by this provider.
     *
     * @return the list of protocols this provider supports
     */
    List<String> getSupportedProtocols();

    /**
     * Takes the configuration object provided an returns a configured ConnectionService.
     *
     * @param chcb the configuration containing the settings for the ConnectionService
     */
    ConnectionService createConnectionService(ConnectionServiceConfigBean chcb);
}
