package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * The ServiceValidator is invoked before the service is executed. Multiple validators can be
 * registered for a service. Upon service invocation they will be invoked in the order defined
 * by the priority.
 *
 */
@Contract
public interface ServiceValidator<T> extends ServiceProvider {

    /**
     * Declared to throw any Throwable, so callers cannot expect failures only as runtime
     * exceptions.
     */
    void validate(InvocationContext<T> context) throws Throwable;

}
