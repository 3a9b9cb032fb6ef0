package com.priraro.inject.spi;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.ContextualDependencyExt;

/**
 * A dependency tied to a concrete target. The component target is also reachable through a
 * writable reference.
 */
public interface InjectionPointContext extends ContextualDependencyExt {
    /**
     * Gets the target in which the injection point context is valid at least
     * for the duration of initialization phase of the component.
     * 
     * @return A component instance.
     */
    Object getTarget();

    SimpleReferenceWriteable<?> getComponentTargetRef();
}
