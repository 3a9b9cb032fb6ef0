package com.priraro.core.api;

/**
 * This is the interface used to indicate that a service should be destroyed
 * as part of service instance deactivation.
 */
public interface PreDestroy {

    /**
     * Called while the service instance is being deactivated, before it is destroyed.
     */
    public void preDestroy();

}
