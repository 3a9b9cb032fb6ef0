package com.priraro.spi;

import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Contract;

/**
 * A service provider that wraps the invocation of a service.
 * By default, an interceptor is only called for remotable and deferrable service
 * calls. If the service provider is to be notified for other services
 * (such as spi services) {@link InvocationContext#getMethod()}.{@link Method#isAnnotationPresent(Class)} 
 * should be used.
 *
 * Implementation requirement: invoking {@link InvocationContext#getParameters()} must return a unique
 * array that can be safely altered before being returned. A long with {@link InterceptorInvocationContext#setParameters(java.lang.Object[])}
 * to give this interceptors descendants a way to alter the parameters to the target implementation.
 */
@Contract
public interface ServiceInterceptor<T> extends ServiceProvider {
    /**
     * 
     * @param information the request.
     * @return the result of the method invocation.
     * @throws Throwable if an error occurred during the method intercept.
     */
    Object intercept(InterceptorInvocationContext<T> information) throws Throwable;
}
