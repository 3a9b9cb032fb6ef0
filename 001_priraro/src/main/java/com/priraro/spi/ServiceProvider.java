package com.priraro.spi;

import java.util.Set;

/**
 * All Mobile Service API extension providers must implement this interface and register them in the service
 * registry as SPI extensions.
 *
 * @see ServiceValidator
 * @see ServiceInterceptor
 * @see ServiceDecorator
 * @see ServiceConnector
 * @see ServiceListener
 */
public interface ServiceProvider extends PlatformProvider {

    /**
     * Filter for the specific extension point class only. For example if a provider needs
     * to implement both ServiceConnector and ServiceValidator, then it needs to declare two
     * targets, one for each SPI.
     * 
     * @return
     *   All classes must at least return a set with one component. If entire registered class needs to be used,
     *   then this method should return set with item being the class object used in the service endpoint.
     */
    Set<Class<?>> getSupportedTargets();
}
