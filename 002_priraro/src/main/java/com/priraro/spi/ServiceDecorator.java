package com.priraro.spi;

import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Contract;

/**
 * A service provider options to decorate how an invocation request is identified.
 * Some examples are to decorate the invocation request with the session and user
 * identifiers. Another would be to decorate the invocation request with a priority
 * for queueing requests to an infrastructure service.
 */
@Contract
public interface ServiceDecorator<T> extends ServiceProvider {
    /**
     * 
     * @param information - the request information.
     */
    void decorate(InvocationContext<T> information);
    
}
