package com.priraro.context.spi;

import com.priraro.context.api.Context;
import com.priraro.inject.Contract;

/**
 * Interface used when a runnable needs to be executed before associating a Context to a thread. These methods will be
 * executed on the whatever thread is passed to that ran method.
 *
 * @see com.priraro.context.spi.common.AbstractContextService
 */
@Contract
public interface BeforeContextRunnable
{
    /**
     * Called before the Context has been associated with the thread being executed on.
     *
     * @param ctx The context that will be associated with the thread the runnable is executing on.
     * @throws Exception Throws if there is a problem running whatever piece of code needs to be executed.
     */
    void runBefore(Context ctx) throws Exception;
}
