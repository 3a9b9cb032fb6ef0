package com.priraro.core;

import com.priraro.common.DynamicIdentity;
import com.priraro.common.api.Reference;

/**
 * The only function this really needs is to indicate things that do NOT need to be individually managed - that is, they
 * are fully thread-safe and can only be "released" at the very, very end of the application.
 * <p>
 * If all services are managed by way of the {@link Services} facility then every service can reside as a singleton
 * forever - including Threads and Thread pool - an entire computing graph and/(OR) meta-data graph - or some such can be
 * traversed RIGHT THERE and then STOP...
 * <p>
 * Also, because everything is rigged to be traversed once a <code>null</code> return should be able to just halt the
 * search/traversal.
 *
 * @param <T>
 */
public interface Registration<T>
    extends Reference<T>, DynamicIdentity
{

    int getServiceRanking();

    int getRunLevel();

    /**
     * isManaged and isDynamic are separate flags; nothing in this interface ties one to the other.
     */
    boolean isManaged();

    @Override
    boolean isDynamic();

    T softGet();

}
