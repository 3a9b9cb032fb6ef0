package com.priraro.spi;

import java.util.Map;

/**
 *  This object is passed to a ServiceListener that handle service result
 *
 */
public interface ProviderEvent {
	/**
	 * Get the result of the service being listened to
	 *
	 * @return
	 * 	the result object of the service being called
	 *
	 * @throws Throwable
	 * 	the exception thrown by the service
	 */
	Object getResult() throws Throwable;

	/**
	 * Checks if the event describes result of successful operation.
	 * This method basically checks if exceptions collection is empty. If it is, then it
	 * it returns true, false otherwise
	 * 
	 * @return
	 *   true if invocation was successful, false otherwise
	 */
	boolean wasSuccessful();

	/**
	 * Get exception(s) produced for this request, if any
	 * 
	 * @return
	 *   empty map if request was successful, non-empty map if there were one or more exceptions thrown.
	 *   The key is a provider that threw exception and value is the thrown exception
	 */
	Map<ServiceProvider, Throwable> getExceptions();
}
