/*
 * Runtime exception for unavailable services. Its constructors mirror the parent's, plus one that
 * takes its cause from a registration reference.
 */
package com.priraro.core.spi;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.core.Registration;

public class UnavailableException extends PlatformRuntimeException {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -2874507198772528934L;
    
    public UnavailableException() {
    }
    
    public UnavailableException(String message) {
        super(message);
    }
    
    public UnavailableException(String message, Reference<?> registrationRef) {
        super(message, getCause(registrationRef));
    }

    public UnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnavailableException(Throwable cause) {
        super(cause);
    }

    /**
     * A Registration supplies its recorded failure cause; any other reference, or null, gives a
     * null cause.
     */
    static public Throwable getCause(Reference<?> registrationRef) {
        if(registrationRef instanceof Registration) {
            return ((Registration<?>)registrationRef).getFailedCause();
        }
        return null;
    }
}
