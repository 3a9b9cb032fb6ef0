package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.inject.Contract;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This is the base interface used to manage collections of services /
 * components.
 * <p/>
 */
@Contract
public interface ServicesWriteable extends Services {

    /**
     * Registers the given service.
     * @param service
     */
    Reference<?> register(final Object service);

    /**
     * Registers the given service with the given extra contracts.
     * @param service
     * @param extraContracts
     */
    Reference<?> register(final Object service, final Collection<String> extraContracts, final Boolean isManaged);

    /**
     * Same as the form below, without a provider configuration.
     */
    Reference<?> register(final Object service, final String name,
                          final List<String> aliases, final Set<String> contracts,
                          final Set<String> qualifiers,
                          final boolean isDynamic, final Integer ranking,
                          final boolean isConfigDriven,
                          final Boolean isManaged
    );

    /**
     * Most complete form. providerConfiguration is the object described by
     * ServiceInfo.getProviderConfiguration.
     */
    Reference<?> register(final Object service, final String name,
                          final List<String> aliases, final Set<String> contracts,
                          final Set<String> qualifiers,
                          final boolean isDynamic, final Integer ranking,
                          final boolean isConfigDriven,
                          final Boolean isManaged, final Object providerConfiguration
    );

    /**
     * Takes a list of names instead of a single name plus aliases.
     */
    Reference<?> register(final Object service,
                          final List<String> names, final Collection<String> extraContracts,
                          final boolean isConfigDriven, final Boolean isManaged, final Object providerConfiguration
    );

    /**
     * Short form without aliases, ranking, managed flag or provider configuration.
     */
    Reference<?> register(Object service, String name, Set<String> contracts, Set<String> qualifiers,
                          boolean isDynamic, boolean isConfigDriven);

    /**
     * Registers the service as dynamic, as reported by ServiceInfo.isDynamic.
     */
    Reference<?> registerDynamic(final Object service);

    /**
     * Returns the registration behind ref as something that can be released.
     */
    Releaseable getRegisteredService(Reference<?> ref);

    /**
     * @param clazz the class to instantiate
     * @param <T> the type
     * @return the instance of clazz
     */
    <T> T create(final Class<T> clazz);

    /**
     * initialize the specified object.
     * @param obj the object instance to initialize
     * @param <T> obj type
     * @return obj
     */
    <T> T initialize(final T obj);

    /**
     * Construct and initialize an instance of the specified class.
     * @param clazz the class type to construct
     * @param <T> the type
     * @return the initialized instance
     */
    <T> T createAndInitialize(final Class<T> clazz);

    /**
     * Destroy the specified object instance
     * @param obj the object to destroy
     * @param <T> the type
     */
    <T> void destroy(final T obj);

    /**
     * This is used to get the <i>ready</i> state
     *
     * @return True if the <tt>Services</tt> object is ready, otherwise false
     */
    public boolean isReady();

    /**
     * Writes diagnostic output about the registered services to os.
     */
    void dump(PrintWriter os);
}
