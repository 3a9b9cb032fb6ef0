package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * ServiceListener is a specialized ServiceProvider that listens to the result of the service call.
 * Multiple listeners can be registered for a service.
 *
 */
@Contract
public interface ServiceListener<T> extends ServiceProvider {
	/**
	 * This method is called when the backend service returns a result.
	 * It will be called at the process phase in the default chain, if this provider is registered
	 * to the registry using a tag that matches the given criteria.
	 * This method can be called in multiple threads
	 *
	 * @param context
	 *      context represents the service request parameters
	 *
	 * @param event
	 *      the event containing the result of the service invocation
	 *
	 */
	void onResultEvent(InvocationContext<T> context, ProviderEvent event);
}
