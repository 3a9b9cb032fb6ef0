package com.priraro.spi;

import com.priraro.core.spi.ServiceProvider;

import java.util.Map;

/**
 * Represents the immutable properties of a result of a service invocation.
 */
public interface ProviderEvent {

    /**
     *
     * @return true if the service invocation resulted in a successful operation.
     */
     boolean wasSuccessful();

    /**
     * Return the result of the method invocation. This can throw the exception that
     * is returned by the method call.
     * @return the result
     */
    Object getResult() throws Throwable;

    /**
     *
     * @return all raised exceptions.
     */
    Map<ServiceProvider,Throwable> getExceptions();
}
