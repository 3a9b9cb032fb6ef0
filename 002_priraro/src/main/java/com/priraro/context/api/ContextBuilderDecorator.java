package com.priraro.context.api;

import com.priraro.core.api.RequiredService;
import com.priraro.inject.Contract;

/**
 * Decorate the ContextBuilder post server activation prior to context construction.
 *
 * @see com.priraro.context.spi.common.AbstractContextService
 */
@Contract
public interface ContextBuilderDecorator extends RequiredService
{
    /**
     * Decorate the context builder as necessary before the context is built.
     */
    void decorate(ContextBuilder cb);
}
