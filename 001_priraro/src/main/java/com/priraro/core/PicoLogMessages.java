/*
 * Declares the platform's log messages as an annotated interface; an implementation is obtained
 * through PlatformLogMessages.get, as NanoServices does for its LAZY.LOG field. Each method call
 * emits one message whose code, severity and template come from that method's annotations, with
 * the {0}, {1} placeholders filled from the arguments in order.
 */
package com.priraro.core;

import com.priraro.common.api.Reference;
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

    /**
     * Has no Message template; NanoServices calls it to record, at FINE level, a Throwable it
     * caught and did not rethrow while stopping or resetting the global instance.
     */
    @Code(2)
    @Severity(Level.FINE)
    @Thrown
    void swallowed(@Thrown Throwable tw);

    @Code(3)
    @Severity(Level.INFO)
    @Thrown
    @Message("Swallowing exception: {0}; for the optional target lookup context: {1}")
    void swallowingOptionalInjectionFailure(@Thrown Throwable tw, Object context);

    @Code(4)
    @Severity(Level.WARNING)
    @Message("Invalid contextual provider result type: {0}; for the target lookup context: {1}")
    void invalidContextualProviderResult(Class<?> actual, Object context);

    @Code(5)
    @Severity(Level.FINE)
    @SysPropEnablement("logStartTimes")
    @Message("Component: {0}; postConstructTm={1} ms")
    void postConstructStats(Object target, Long postConstructTm);

    @Code(6)
    @Severity(Level.FINE)
    @Message("Skipping registration of dynamic service class: {0}")
    void skippingRegistrationOfDynamicService(Class<?> clazz);

    @Code(7)
    @Severity(Level.SEVERE)
    @Message("Unable to activate service (potential deadlock in initialization?): {0}, {1}")
    void unableToActivate_potentialDeadlock(Reference<?> registrationRef, Object observer);

}
