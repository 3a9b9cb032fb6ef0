package com.priraro.core.api;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

/**
 * This is the interface used to perform injection into component objects on
 * an as-needs/desired basis.
 */
@Contract
public interface Injector {

    /**
     * This is used to perform the actual injection of dependencies into an
     * already partially created instance.
     *
     * @param obj The instance to inject dependencies into.
     * @param <T> The type of the instance to inject.
     * @return The instance to inject dependencies into.
     */
    public <T> T inject(T obj);

    /**
     * This is used to perform the actual injection of dependencies into an
     * already partially created instance.
     *
     * @param  registrationRef The Registration reference for the object to be injected into.
     * @param obj The instance to inject dependencies into.
     * @param <T> The type of the instance to inject.
     * @return The instance to inject dependencies into.
     */
    public <T> T inject(Reference<?> registrationRef, T obj);

    /**
     * This is used to perform the actual injection of dependencies into an
     * already partially created instance.
     *
     * @param  registrationRef The Registration reference for the object to be injected into.
     * @param componentTargetRef    The {@link SimpleReferenceWriteable reference} which will incubate the service instance to
     *                        have resources injected into.
     * @param componentTargetClazz The class of the instance to inject
     * @param <T> The type of the instance to inject.
     * @return The instance at the specified reference after injection.
     */
    public <T> T inject(Reference<?> registrationRef, SimpleReferenceWriteable<T> componentTargetRef, Class<T> componentTargetClazz);

}
