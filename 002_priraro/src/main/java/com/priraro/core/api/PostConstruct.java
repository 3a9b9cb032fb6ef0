package com.priraro.core.api;

/**
 * This is the interface used to indicate that a service should be constructed
 * AND injected before being returned from the service provider.
 */
public interface PostConstruct {

    /**
     * Called once the service has been constructed and injected, before it is returned.
     */
    public void postConstruct();

}
