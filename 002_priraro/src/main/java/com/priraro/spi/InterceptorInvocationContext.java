package com.priraro.spi;

/**
 * An interceptor invocation context allows an interceptor to interrupt and proceed the service call.
 * The service call is delayed allowing the interceptor to dispatch the call asynchronously, mutating
 * the parameters and to examine the result event.
 */
public interface InterceptorInvocationContext<T> extends InvocationContext<T> {

    /**
     * A way for interceptors to alter the parameters that are to be routed to the next interceptor and
     * finally the target's method.
     * @param parameters The new parameters.
     * @throws IllegalArgumentException if the parameter signatures do not match the target method or
     *      the number of parameters have been altered. 
     */
    void setParameters(Object[] parameters);

    /**
     * Proceed with the service call. The service interceptor can mutate the parameters and
     * interrogate the {@link ProviderEvent result event}. The service interceptor is also responsible
     * for notifying all listeners of the onResult notification.
     */
    void proceed() throws Throwable;
    
    /**
     * Get the result of the processing the service call. This is not available until after
     * {@link #proceed()} has been invoked.
     * @return the result event of processing the service call.
     */
    ProviderEvent getResultEvent();
    
}
