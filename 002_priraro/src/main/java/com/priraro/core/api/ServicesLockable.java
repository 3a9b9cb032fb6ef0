package com.priraro.core.api;

import com.priraro.common.api.ReadOnlyTarget;

/**
 * This interface is used to hold locks and lock state for services that can be
 * locked. This has been separated out, from {@link ServicesWriteable}, so that the
 * locks aren't exposed to registrable services.
 */
public interface ServicesLockable extends ServicesWriteable, ReadOnlyTarget {

    /**
     * This is used to lock the underlying objects.
     *
     * @return The lock object that needs to be used for unlocking.
     */
    public Object lock();

    /**
     * This is used to lock the underlying objects.
     *
     * @param lockObj The lock object.
     * @param preferences The preferences to use.
     *
     * @return The lock object that needs to be used for unlocking.
     */
    public Object lock(Object lockObj, Preferences preferences);

    /**
     * This is used to unlock the underlying objects.
     *
     * @param lockObj The lock object that was returned from a call to
     * lock.
     */
    public void unlock(Object lockObj);

    /**
     * This is used to set the ready state of the <tt>Services</tt> object.
     *
     * @param lockObj The lock object that was returned from a call to
     * lock
     * @param readiness The ready state - true for ready, otherwise false
     */
    public void setReady(Object lockObj, boolean readiness);

}
