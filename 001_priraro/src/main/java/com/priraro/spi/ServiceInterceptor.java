package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * ServiceInterceptor is a specialized ServiceProvider. Multiple interceptors can be registered for a service.
 * Upon service call, they are invoked in the order they are registered following assigned priority.
 *
 */
@Contract
public interface ServiceInterceptor<T> extends ServiceProvider {

    /**
     * Declared to throw any Throwable, so every caller must handle checked and unchecked failures
     * alike.
     */
    Object intercept(InterceptorInvocationContext<T> context) throws Throwable;

}
