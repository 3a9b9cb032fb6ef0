/*
 * Contract for the configuration store. It loads configurations and their defaults, creates
 * ProviderConfiguration objects from beans, Properties or a Configuration, and adds, updates or
 * removes them, optionally persisting. It also records which provider service instances each
 * configuration produced and notifies registered listeners. flush, canPersist and getPersister
 * expose persistence.
 */
package com.priraro.config.spi;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.config.api.Configuration;
import com.priraro.config.common.ConfigPersister;
import com.priraro.inject.Contract;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@Contract
public interface ConfiguredProviders extends SystemProvider
{
    public void load();
    public void loadDefaults();

    public void flush();

    public boolean canPersist();

    public <T> ProviderConfiguration<T> createProviderConfiguration(String moduleName, String instanceId, T bean, Class<T> type);

    public <T> ProviderConfiguration<T> createProviderConfiguration(String moduleName, String instanceId, Properties props, Class<T> type);

    public <T> ProviderConfiguration<T> createProviderConfiguration(Configuration config, Class<T> type);

    /**
     * Shorter form of the next overload, without the two registration flags.
     */
    public List<Object> addConfiguration(ProviderConfiguration<?> configuration, boolean persist);
    public List<Object> addConfiguration(ProviderConfiguration<?> configuration, boolean persist, boolean registerBeans, boolean registerSpawnedServices);


    public <T> boolean updateConfiguration(ProviderConfiguration<?> oldConfig, T newBean, boolean persist);
    public <T> boolean updateConfiguration(ProviderConfiguration<?> oldConfig, T newBean, boolean persist, boolean registerBeans);
    /**
     * The two writable references give the method a way to hand back two configurations along with
     * its boolean result.
     */
    public <T> boolean updateConfiguration(ProviderConfiguration<?> oldConfiguration, T newBean,
            SimpleReferenceWriteable<ProviderConfiguration<?>> retPersistedConfigRef,
            SimpleReferenceWriteable<ProviderConfiguration<?>> retRuntimeConfigRef,
            boolean persist, boolean registerBeans);

    public boolean removeConfiguration(ProviderConfiguration<?> configuration, boolean persist);

    public void addConfiguredBy(ProviderConfiguration<?> configuration, Provider<?> provider, Object service);

    public List<ProviderServiceInstance<?>> getConfiguredBy(ProviderConfiguration<?> config);

    public Collection<ProviderConfiguration<?>> getConfigurations();
    public List<ProviderConfiguration<?>> getConfigurations(String moduleName);
    public <T> List<ProviderConfiguration<T>> getConfigurations(Class<T> of);
    public <T> List<ProviderConfiguration<T>> getConfigurations(String moduleName, Class<T> of);

    /**
     * Maps each configuration to the service instances recorded for it.
     */
    public Map<ProviderConfiguration<?>, List<ProviderServiceInstance<?>>> getAllConfigured();

    /**
     * Maps configurations to providers, the counterpart to getAllConfigured.
     */
    public Map<ProviderConfiguration<?>, List<Provider<?>>> getAllUnconfigured();

    public AttributeSchema createSchemaForType(Class<?> cls);

    public void addListener(ConfigurationListener cl);
    public boolean removeListener(ConfigurationListener cl);

    public ConfigPersister getPersister();
}
