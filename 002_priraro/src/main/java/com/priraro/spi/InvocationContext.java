package com.priraro.spi;

import com.priraro.context.api.Context;

import java.lang.reflect.Method;

/**
 * Represents an invocation request.
 */
public interface InvocationContext<T> {
    /**
     *
     * @return the context in which the invocation is happening. To enable the service provider
     * to call back parallel services.
     */
    public Context getContext();
    
    /**
     *
     * @return the class with which the invocation request originated from. The target is not
     * compared to the entity against which the service is resolved.
     */
    public Class<T> getTarget();
    /**
     *
     * @return the instance on which the invocation request originated from.
     */
    public Object getTargetInstance();
    /**
     *
     * @return the method on which the service call is to be made.
     */
    public Method getMethod();
    /**
     *
     * @return the parameters to the method.
     */
    public Object[] getParameters();
}
