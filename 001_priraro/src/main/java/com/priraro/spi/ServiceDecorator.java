package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * ServiceDecorator is a specialized ServiceProvider that decorates the invocation context of a service call.
 * Multiple decorators can be registered for a service.
 *
 */
@Contract
public interface ServiceDecorator<T> extends ServiceProvider {
	/**
	 * This method is called to decorate the invocation context of a service call.
	 * This method can be called in multiple threads
	 *
	 * @param context
	 * 		context represents the service request parameters
	 */
	void decorate(InvocationContext<T> context);
}
