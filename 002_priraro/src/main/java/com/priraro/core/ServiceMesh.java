package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.spi.InvocationContext;

import java.lang.reflect.Method;

/**
 * Self-identifying trait for a service implementation that is a proxy into a service pipeline consisting of
 * a (possibly empty) set of decorators, then an interceptor, then a final destination implementation.
 * Simple services do no implement this trait. The {@link ServiceManager} may allow to interface to the
 * proxy's service pipeline using the {@link #getServicePipeline()} method.
 */
public interface ServiceMesh {

  /**
   * Informs on the service pipeline mesh begin used by this aggregated/ orchestrated service implementation.
   *
   * @return the service pipeline in the form of a map, where the key is the class of interest ({@code Class<?>} )
   * and the value is a list of implementations.
   */
  MVMap<Class<? extends ServiceProvider>, Object> getServicePipeline();

  /**
   * Invoke a given method with the specified parameters on the given proxy. Aggregate/ orchestrated
   * service implementations shall use this method to route their invocation through the service mesh.
   *
   * @param proxy generally the implementation object itself that is acting as a proxy.
   * @param method the method to be invoked
   * @param args   the parameters of the method invoked
   * @return the value returned by the invoked method
   */
  @SuppressWarnings("ProhibitedExceptionDeclared")
  Object invoke(Object proxy, Method method, Object[] args) throws Throwable;

  /**
   * Looks up the actual delegate implementation or connector which is to be ultimately be supplemented and invoked
   * through by the service provider handlers.
   *
   * @param <T> the return type
   * @param ctx the invocation context containing the details of the method/prop and arguments.
   * @return the delegate which is a service connector, or the raw implementation
   */
  <T> T getWrappedDelegate(InvocationContext<T> ctx);
}
