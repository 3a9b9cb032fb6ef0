package com.priraro.core.api;

import com.priraro.common.PlatformRuntimeException;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when a desired Service could not be found.
 *<p>
 * This exception also gives access to the {@link ServiceLookup}s attempted
 * when looking for the service.
 */
public class ServiceLookupException extends PlatformRuntimeException {

    static final long serialVersionUID = 1L;
    /**
     * Stays null unless one of the constructors taking lookups is used. It is not final because it
     * is set after this(...).
     */
    private List<ServiceLookup> lookups;

    /**
     * Constructs a new ServiceLookupException with the current stack trace and no detail message.
     */
    public ServiceLookupException(){
        super();
    }

    
    /**
     *
     * @param message - the detail message. The detail message is saved for later retrieval by the Throwable.getMessage() method.
     */
    public ServiceLookupException(String message){
        super(message);
    }
    
    /**
     *
     * @param message - the detail message. The detail message is saved for later retrieval by the getMessage() method.
     * @param cause - the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public ServiceLookupException(String message, Throwable cause){
        super(message,  cause);
    }
    
    /**
     *
     * @param cause - the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public ServiceLookupException(Throwable cause){
        super(cause);
    }

    /**
     * @param message
     * @param lookups the attempted lookups; may be <code>null</code>
     */
    public ServiceLookupException(String message, List<ServiceLookup> lookups) {
    	this(message);
    	// This is an unmodifiable view, not a copy, so later changes to the passed list still show
    	// through.
    	this.lookups = (null == lookups) ? null : Collections.unmodifiableList(lookups);
    }

    /**
     * @param message
     * @param e
     * @param lookups the attempted lookups; may be <code>null</code>
     */
    public ServiceLookupException(String message, Exception e, List<ServiceLookup> lookups) {
    	this(message, e);
    	// Same handling as the message-only variant: null stays null, otherwise the list is
    	// wrapped as an unmodifiable view.
    	this.lookups = (null == lookups) ? null : Collections.unmodifiableList(lookups);
    }

    /**
     * Provides information on the {@link ServiceLookup} combinations attempted.
     *
     * @return an unmodifiable list of the attempted lookups, or <code>null</code>
     *         if none were given.
     */
    public List<ServiceLookup> getAttemptedServiceLookups() {
        // Null when the exception was built without lookups or with a null list.
        return lookups;
    }
}
