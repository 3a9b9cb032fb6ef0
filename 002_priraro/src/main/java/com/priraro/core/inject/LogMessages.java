/*
 * Declares the log messages of this injection package for the i18n layer. Each method has a
 * numeric code, a severity and a pattern whose {n} slots take the method's arguments by position.
 */
package com.priraro.core.inject;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.SysPropEnablement;
import com.priraro.i18n.Thrown;

public interface LogMessages
{
    @Code( 1 )
    @Severity( Level.SEVERE )
    @Message( "injection point is not supported: {0}" )
    void unsupportedInjectionPoint( Object injectionPoint );

    @Code( 2 )
    @Severity( Level.FINER )
    @Message( "injecting {0} with {1}" )
    void injecting( Object target, Object injector );

    @Code( 3 )
    @Severity( Level.INFO )
    @Message( "{0}{1}" )
    void trace( String prefix, Object message );

    @Code( 4 )
    @Severity( Level.WARNING )
    @Message( "Swallowing exception: {0}; for the optional injection point: {1}" )
    @Thrown
    void swallowingOptionalInjectionFailure( Object cause, Object injectionPoint );

    /**
     * Overloaded with code 7. CoreInjector.init uses this one when a factory declares no supported
     * targets, and code 7 when a declared target is not an annotation.
     */
    @Code( 5 )
    @Severity( Level.SEVERE )
    @Message( "injection point factory is invalid: {0}" )
    void unsupportedInjectionPointFactory( Object factory );

    /**
     * CoreInjector.init passes the annotation type, then the factory already kept for it, then the
     * newly seen one.
     */
    @Code( 6 )
    @Severity( Level.WARNING )
    @Message( "duplicate injection point factory handling same class type: {0}; {1} will be used instead of {2}." )
    void duplicateInjectionPointFactory( Class<?> type, Object existing, Object replacement );

    @Code( 7 )
    @Severity( Level.SEVERE )
    @Message( "injection point factory is invalid: {0} w/ {1}" )
    void unsupportedInjectionPointFactory( Object factory, Class<?> type );

    /**
     * Gated by the logStartTimes switch named in SysPropEnablement; the three times are in
     * milliseconds.
     */
    @Code( 8 )
    @Severity( Level.FINE )
    @SysPropEnablement( "logStartTimes" )
    @Message( "Component: {0}; ctorTm={1} ms; introspectTm={2} ms; injectTm={3} ms" )
    void injectionStats( Object component, Long ctorTime, Long introspectTime, Long injectionTime );

    @Code( 9 )
    @Severity( Level.FINE )
    @Message( "Swallowing exception: {0}; for the optional injection point: {1}" )
    @Thrown
    void swallowing( Object cause, Object injectionPoint );
}
