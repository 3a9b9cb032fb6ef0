package com.priraro.spi;

import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Contract;

/**
 * A service provider options that dispatches the validation of a service provider.
 * The end result of a validator is to throw a runtime exception indicating that
 * the call is illegal. The service provider is used to manage the dispatching
 * of the service call. Implementers should use this provider to guard their service.
 * This provider could be used to implement entitlements.
 */
@Contract
public interface ServiceValidator<T> extends ServiceProvider {
    /**
     * 
     * @param information - the request information.
     * @throws Throwable if the call is not allowed.
     */
    void validate(InvocationContext<T> information) throws Throwable;
    
}
