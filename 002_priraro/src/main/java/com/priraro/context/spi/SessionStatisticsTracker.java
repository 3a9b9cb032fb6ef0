package com.priraro.context.spi;

import com.priraro.inject.Contract;

/**
 * An interface to track Session statistics.
 * <p/>
 *
 * @see SessionManager
 */
@Contract
public interface SessionStatisticsTracker
{
    /**
     * Track case where session is created.
     */
    void created();

    /**
     * Track case where session is destroyed.
     */
    void destroyed();

    /**
     * Track case where session requested and does not exist.
     */
    void missed();
}
