package com.priraro.inject.spi;

import com.priraro.common.MVMap;
import com.priraro.core.api.Injector;
import com.priraro.inject.ContextualDependencyExt;
import com.priraro.inject.Contract;

/**
 * An injector that exposes the dependency maps for constructors and for injection points. Callers
 * must handle both a null result and UnsupportedOperationException from either getter.
 */
@Contract
public interface ContextualInjector extends Injector {
    /**
     * Gets the contextual injector's constructor map.
     * @return a {@link com.priraro.common.MVMap} or null if not present.
     * @throws UnsupportedOperationException if the underlying injector does not
     * provide it.
     */
    MVMap<Object, ContextualDependencyExt> getConstructorMap()
            throws UnsupportedOperationException;

    /**
     * Gets the contextual injector's injection point map
     * @return a {@link com.priraro.common.MVMap} or null if not present.
     * @throws UnsupportedOperationException if the underlying injector does not
     * provide it.
     */
    MVMap<Object, ContextualDependencyExt> getInjectionPointMap()
            throws UnsupportedOperationException;
}
