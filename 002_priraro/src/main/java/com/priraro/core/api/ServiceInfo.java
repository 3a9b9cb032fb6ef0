package com.priraro.core.api;

import com.priraro.common.api.Named;
import com.priraro.common.api.NamedAliased;

import java.util.List;
import java.util.Set;

/**
 *
 * This interface is used to provide read-only access to information describing
 * a particular service that has been registered.
 *
 */
public interface ServiceInfo extends Named, NamedAliased {

    /**
     * Checks if the service is currently registered under the service name.
     * @return Whether the service exists.
     */
    Boolean exists();

    /**
     * Checks if the service is currently active under the service name.
     * @return Whether the service is active.
     */
    Boolean isActive();

    /**
     * @return True if the service was registered as dynamic, otherwise
     * false.
     */
    boolean isDynamic();

    /**
     * This method is called to get the service ranking of the service.
     */
    int getServiceRanking();

    /**
     * This method is called to get the run level of the service.
     */
    int getRunLevel();

    /**
     * This is the object's class name.
     *
     * @return The class name.
     */
    String getTypeName();

    /**
     * This is the object's registration name.
     *
     * @return The object's registration name.
     */
    @Override
    String getName();

    /**
     * This is used to get all the aliases for this service.
     *
     * @return All the aliases registered by this service
     */
    @Override
    List<String> getNameAliases();

    /**
     * This is used to get all the contract classes for the particular service.
     *
     * @return All the contract names for the service.
     */
    public Set<String> getContracts();

    /**
     * This is used to get all the qualifiers for this service.
     *
     * @return All the qualifiers registered by this service
     */
    public Set<String> getQualifiers();

    /**
     * Whether this service is to be managed.
     *
     * @return {@code True} if the service is to be managed, otherwise {@code false}.
     */
    Boolean isManaged();

    /**
     * Indicates whether this service was registered as a config driven service.
     *
     * @return {@code True} if the service was configuration driven, otherwise {@code false}.
     */
    boolean isConfigDriven();

    /**
     * This is used to get the configuration object used to create the provider
     * registration.
     *
     * @return The provider configuration object or null if none was provided.
     */
    Object getProviderConfiguration();

    /**
     * This is used to get the description for this service.
     *
     * @return The description which can be used for the component or provider.
     */
    String getDescription();
}
