package com.priraro.core.api;

import com.priraro.inject.Contract;

import javax.inject.Provider;

/**
 * This interface is used to get access to the {@link ServiceInfo service info} for the desired service.
 */
@Contract
public interface ServiceInfoProvider {

    /**
     * This method is called to create a read-only container with the properties
     * of the given {@link Provider}.
     *
     * @param refProvider The provider to get the name, and description, etc. from
     * @return A new {@link ServiceInfo} describing the provider.
     */
    ServiceInfo getServiceInfo(Provider<?> refProvider);

}
