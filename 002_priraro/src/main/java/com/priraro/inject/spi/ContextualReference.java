/*
 * A Reference that also exposes the contextual provider behind it and the injection-point context
 * it serves.
 */
package com.priraro.inject.spi;

import com.priraro.common.api.Reference;
import com.priraro.inject.ContextualProvider;

public interface ContextualReference<T> extends Reference<T> {
    Reference<ContextualProvider<T>> getContextualProvider();

    InjectionPointContext getInjectionPointContext();
}
