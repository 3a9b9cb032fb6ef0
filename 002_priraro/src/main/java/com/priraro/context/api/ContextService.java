package com.priraro.context.api;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.inject.Contract;

import java.util.concurrent.Callable;

/**
 * This interface should be implemented once by the container and MagnetContainers should
 * not service their own specific implementations.
 */
@Contract
public interface ContextService
{
    /**
     * The context is bound to the calling thread by callInContext or runInContext.
     */
    Context getCurrentContext() throws PlatformRuntimeException;

    /**
     * ContextBuilderDecorator instances decorate the builder after server activation and before
     * the context is built.
     */
    ContextBuilder createBuilder();

    /**
     * Runs the callable and binds the given context to the current thread for which it can be retrieved via
     * {@link #getCurrentContext()}.
     *
     * @param ctx    The context that should be associated with the callable.
     * @param c      The callable to run. Can not be null
     * @param <Type> The return type of the callable
     * @return The data returned from the callable once it has executed
     */
    <Type> Type callInContext(Context ctx, Callable<Type> c) throws Exception;

    /**
     * Runs the runnable and binds the given context to the current thread for which it can be retrieved via
     * {@link #getCurrentContext()}.
     *
     * @param ctx The context that should be associated with the runnable.
     * @param r   The runnable to run. Can not be null.
     */
    void runInContext(Context ctx, Runnable r) throws PlatformRuntimeException;
}
