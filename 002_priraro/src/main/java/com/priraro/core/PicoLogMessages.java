/*
 * Declares the registry and activation log messages, such as swallowed errors, lock acquisition
 * around service activation and skipped registrations. It uses the same annotations as the
 * NanoLogMessages bundle, and NanoServices reaches it through PlatformLogMessages.get.
 */
package com.priraro.core;

import com.priraro.common.api.Reference;
import com.priraro.core.api.Event;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.SysPropEnablement;
import com.priraro.i18n.Thrown;

@LogBundle
public interface PicoLogMessages
{
	@Code(1)
	@Severity(Level.WARNING)
	@Message("Releasing non-dynamic, active service - {0} - this may produce inconsistencies in the runtime model")
	void releasingNonDynamicActiveService(Reference<?> service);

	@Code(2)
	@Severity(Level.FINE)
	@Thrown
	void swallowed(@Thrown Throwable error);

	@Code(3)
	@Severity(Level.INFO)
	@Thrown
	@Message("Swallowing exception: {0}; for the optional target lookup context: {1}")
	void swallowingOptionalInjectionFailure(@Thrown Throwable error, Object context);

	@Code(4)
	@Severity(Level.WARNING)
	@Message("Invalid contextual provider result type: {0}; for the target lookup context: {1}")
	void invalidContextualProviderResult(Class<?> resultType, Object context);

	@Code(5)
	@Severity(Level.FINE)
	@SysPropEnablement("logStartTimes")
	@Message("Component: {0}; postConstructTm={1} ms")
	void postConstructStats(Object service, Long tm);

	@Code(6)
	@Severity(Level.FINE)
	@Message("Skipping registration of dynamic service class: {0}")
	void skippingRegistrationOfDynamicService(Class<?> serviceOrClass);

	/**
	 * Takes the reference, key, thread and a tag as {0} to {3}. The acquire and release messages
	 * below take the same four kinds of value, so the three can be matched by thread and tag.
	 */
	@Code(7)
	@Severity(Level.SEVERE)
	@Message("Unable to activate service (potential deadlock in initialization?): {0}, {1}; thread={2}; tag={3}")
	void unableToActivate_potentialDeadlock(Reference<?> newest, Object key, Thread thread, Object tag);

	@Code(8)
	@Severity(Level.FINE)
	@Message("Acquired activating lock for service: {0}, {1}; thread={2}; tag={3}")
	void acquiredActivationLock(Reference<?> key, Object lock, Thread thread, Object tag);

	@Code(9)
	@Severity(Level.FINE)
	@Message("Releasing activating lock for service: {0}, {1}; thread={2}, tag={3}")
	void releasingActivationLock(Reference<?> key, Object lock, Thread thread, Object tag);

	@Code(10)
	@Severity(Level.INFO)
	@Message("Service is unavailable: {0} - re: {1}")
	<T> void unableToActivate(Object cause, String message);

	@Code(11)
	@Severity(Level.FINER)
	@Message("Skipping registration of overridden service class: {0}")
	void skippingRegistrationOfOverriddenService(Class<?> serviceOrClass);

	/**
	 * The text prints the reference ({1}) before the event ({0}) because indices follow parameter
	 * order.
	 */
	@Code(12)
	@Severity(Level.FINER)
	@Message("kernel event: {1} {0} on thread {2}")
	void onEvent(Event event, Reference<?> newest, Thread currentThread);

	@Code(13)
	@Severity(Level.FINE)
	@Message("{0} was expected to be found on thread {1}")
	void serviceExpectedToBeFound(String className, Thread currentThread);

	@Code(14)
	@Severity(Level.FINE)
	@Message("Deferring PostConstruct of {0}")
	void deferringPostConstruct(Reference key);

	/**
	 * Reports use of the JDK reference type where the platform's own Reference type is expected.
	 */
	@Code(15)
	@Severity(Level.WARNING)
	@Message("java.lang.ref.Reference<> was used instead of com.priraro.common.api.Reference<> - this is likely to be an error condition")
	void javaLangRefUsed(String serviceName);
}
