package com.priraro.spi;

import com.priraro.inject.Contract;

/**
  A ServiceConnector defines the actual implementation of how to execute the service that correspond to
  a single extension matched while preparing the service call. At any given protocol stage there can be
  only one active connector for a service call.
 *
 */
@Contract
public interface ServiceConnector<T> extends ServiceProvider {
	/**
	 * get the target that implements this service. This should be a target with no interceptors or decorators
	 *
	 * @param context
	 * 		the invocationContext
	 *
	 * @return
	 * 		the target object of the service
	 */
	T getTarget(InvocationContext<T> context);
}
