package com.priraro.inject;

import com.priraro.common.api.Reference;

import javax.inject.Provider;

/**
 * A Provider with contextual awareness.
 */
@Contract
public interface ContextualProvider<T> extends Provider<T> {
    /**
     * Obtains the instance that is being injected in the provided ContextualComponent
     * @return the instance being injected.
     */
    Object get(ContextualDependency ip);

    /**
     * Obtains the instance provider that is being injected in the provided ContextualComponent
     * @return the instance provider being injected.
     */
    Reference<?> getProvider(ContextualDependency ip);
}
