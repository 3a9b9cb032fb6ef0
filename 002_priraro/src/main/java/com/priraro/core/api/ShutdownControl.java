package com.priraro.core.api;

import com.priraro.inject.Contract;

/**
 * {@link #isShutdownSet()} and {@link #shutdown()} controls a process toward shutdown once set by
 * a request to shutdown.
 *
 */
@Contract
public interface ShutdownControl {

    /**
     * Reports whether a shutdown request has been made.
     */
    boolean isShutdownSet();

    /**
     * Requests the shutdown that isShutdownSet reports.
     */
    void shutdown();

}
