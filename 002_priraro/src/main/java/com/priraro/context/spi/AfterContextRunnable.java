package com.priraro.context.spi;

import com.priraro.context.api.Context;
import com.priraro.inject.Contract;

/**
 * Interface used when a runnable needs to be executed after removing a Context from a thread. These methods will be
 * executed on the whatever thread is passed to that ran method.
 *
 * @see com.priraro.context.spi.common.AbstractContextService
 */
@Contract
public interface AfterContextRunnable
{
    /**
     * Called after the Context has been removed from the passed in argument.
     *
     * @param ctx The context that was removed from the thread the runnable is executing on.
     */
    void runAfter(Context ctx);
}
