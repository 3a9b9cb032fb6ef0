package com.priraro.spi;

import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Contract;

/**
 * A service connector provider is responsible for returning an instance of a service
 * to which calls can be made. Connector providers can be layered and can provide geo
 * locality. The contract between the Magnet service and this provider is that
 * this provider will return a non-null target.
 */
@Contract
public interface ServiceConnector<T> extends ServiceProvider {

    /**
     * Returns the implementation that will be used to get easy access to the target.
     *
     * @param information about the invocation.
     * @return the target that will be invoked; can not be null.
     */
    T getTarget(InvocationContext<T> information);
}
