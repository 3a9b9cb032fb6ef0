package com.priraro.inject;

import com.priraro.common.api.Named;

import java.lang.reflect.Type;

/**
 * Dependencies needed by a context. They are typically derived based on the exposed constructors.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public interface ContextualDependency extends Named
{
    /**
     * Both methods describe the contract to satisfy. When getName returns "*", any implementation
     * present is enough and no particular name is required.
     */
    Type getContractNeeded();
    Type getGenericContractNeeded();
    /**
     * If the name is "*", then the caller just needs it to be present.
     * @return the symbolic name, or a "*" to indicate we just want it to exist.
     */
    @Override
    String getName();
}
