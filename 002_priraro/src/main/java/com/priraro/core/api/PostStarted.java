package com.priraro.core.api;

import com.priraro.inject.Contract;

/**
 * This is the interface used to indicate that a service should be called to do
 * post-service instance activation work.
 */
@Contract
public interface PostStarted {

    /**
     * Called after service instances have been activated, to do follow-up work.
     */
    public void postStarted();

}
