package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ServiceProvider;

/**
 * Primary responsibility is to provide the mesh of services that spans service deployment.
 */
public interface ServiceMesh
{

    /**
     * Pipeline keyed by ServiceProvider subclass.
     */
    MVMap<Class<? extends ServiceProvider>, Object> getServicePipeline();

    <T> T getWrappedDelegate(InvocationContext<T> ctx);

}
