package com.priraro.core.api;

import com.priraro.inject.Contract;

/**
 * This is used to indicate that a component needs to be notified prior to that
 * instance being released (aka deactivated).
 *
 * @see com.priraro.core.api.LifecycleServices
 */
@Contract
public interface Shutdown
{
    /**
     * The values that are passed into the {@link Shutdown#preShutdown(Type)} method.
     */
    enum Type
    {
        /** This to indicate that the shutdown is being performed because the component
         * service is being deactivated normally */
        NORMAL,

         /** This is to indicate that the platform is being aborted / failed during
          * activation */
        ABORTED
    };

    /** This is the names for the targeted components.*/
    String NAMED_FINAL = "final";


    /**
     * This is invoked to signal that the component is going to deactivated/released.
     *
     * @param type The kind of shutdown.
     */
    void preShutdown(Type type);
}
