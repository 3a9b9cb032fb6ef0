/*
 * Keeps the registry of active provider configurations, keyed by config bean, and drives adding,
 * updating and removing them. Each change passes through the injected interceptors, then
 * validation, then listener notification. It then optionally stores the change through a lazily
 * created persister and registers the configuration and bean into the optional services registry.
 * Two maps share the config-bean key: one holds the service instances each bean configured and one
 * holds its ProviderConfiguration, and the synchronized mutators keep both in step. Updates run a
 * prepare/commit round over services that implement DynamicConfigurationChangeHandler, while load
 * and loadDefaults fill the registry from the persister and from providers' declared defaults.
 */
package com.priraro.config.def.impl;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.Utils;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.common.api.Resetable;
import com.priraro.common.api.Version;
import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.Configuration;
import com.priraro.config.common.BasicConfiguredByDef;
import com.priraro.config.common.BasicProvider;
import com.priraro.config.common.BasicProviderConfiguration;
import com.priraro.config.common.BasicProviderServiceInstance;
import com.priraro.config.common.ClassResolver;
import com.priraro.config.common.ConfigPersister;
import com.priraro.config.common.Environment;
import com.priraro.config.common.PropertiesBasedConfigPersister;
import com.priraro.config.common.ProviderHelper;
import com.priraro.config.spi.AvailableProviders;
import com.priraro.config.spi.ConfigurationInterceptor;
import com.priraro.config.spi.ConfigurationListener;
import com.priraro.config.spi.ConfigurationProblemHandler;
import com.priraro.config.spi.ConfiguredByDef;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.DynamicConfigurationChangeHandler;
import com.priraro.config.spi.PropertyOverrides;
import com.priraro.config.spi.Provider;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.ProviderServiceInstance;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.inject.ContextualReferenceImpl;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.Contract;
import com.priraro.inject.Optional;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;
import com.priraro.io.impl.DefaultFileSystem;
import com.priraro.sysprop.SysProp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The default implementation of {@link ConfiguredProviders}.
 * <p/>
 * Optionally injected are the {@link ConfigurationListener}s, which are notified when
 * configurations change, and the {@link ConfigurationInterceptor}s. The {@link ConfigPersister}
 * and {@link ClassResolver} implementations may be set; if they are not, default versions are
 * used.
 * <p/>
 * NOTE: there are optional services injected in here that may be null.
 */
@Singleton
@Version("1.0.0-SNAPSHOT")
public class DefaultConfiguredProviders implements ConfiguredProviders, ReadOnlyTarget, Resetable {
  /**
   * Holder class, so the log messages are looked up when a method first touches LAZY.LOG rather
   * than when the outer class is loaded.
   */
  static class LAZY {
    static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
  }

  /**
   * Base for service ranks derived from numeric instance ids in addConfiguration: instance "0"
   * ranks 1000 and "3" ranks 997. It is static and not final, and is read each time a
   * configuration is registered.
   */
  protected static int HIGH_SERVICE_RANK = 1000;

  /**
   * Insertion-ordered listener references behind a synchronized wrapper. addListener relies on add
   * returning false when an equal reference is already present, so that a listener is seeded only
   * once.
   */
  private final Set<Reference<ConfigurationListener>> listeners = Collections
      .synchronizedSet(new LinkedHashSet<Reference<ConfigurationListener>>());

  // may be null
  private ServicesWriteable services;
  /**
   * Stays null until injection or after reset, in which case callInterceptors does nothing. List
   * order is the order of the interceptor chain.
   */
  private List<Reference<ConfigurationInterceptor>> interceptors;
  /**
   * May stay null. It is handed to BasicProvider.validate and to a default persister when one is
   * built.
   */
  private ConfigurationProblemHandler probHandler;

  /**
   * Multi-value map from config bean to the provider/service pairs it configured. A key's presence
   * marks the bean as handled for addConfiguration and removeConfiguration. A null value may sit
   * under a key as a placeholder until addConfiguredBy records a real service.
   */
  private final MVMap<Object, ProviderServiceInstance<?>> beansToConfiguredServices = new MVMap<Object, ProviderServiceInstance<?>>();
  /**
   * Maps the same config-bean keys to their ProviderConfiguration. getAllConfigured treats a bean
   * missing here as gone and prunes it from beansToConfiguredServices.
   */
  private final Map<Object, ProviderConfiguration<?>> beansToProviderConfigurations = new ConcurrentHashMap<Object, ProviderConfiguration<?>>();

  /**
   * Write-once through setPersister. Only reset clears it.
   */
  private ConfigPersister persister;
  private ClassResolver resolver;

  /**
   * Looked up from the Environment on the first setPersister or getPersister call. It stays null
   * if none is registered, and loadDefaults then skips override handling.
   */
  private PropertyOverrides propertyOverrides;

  /**
   * No-argument constructor for the injector. Collaborators arrive later through the setter
   * methods.
   */
  public DefaultConfiguredProviders() {
    int debugMe = 1;
  } // ctor

  /**
   * Asks the Environment on every call instead of caching. canPersist depends on this.
   */
  public SystemConfiguration getSystemConfiguration() {
    return Environment.getInstance().getSystemProvider(SystemConfiguration.class, true);
  } // getSystemConfiguration()

  /**
   * Write-once: a second call throws IllegalStateException, even with the same instance. It also
   * resolves the property overrides and problem handler from the Environment when they are not
   * already set, so direct callers get the same wiring as the lazy path in getPersister.
   */
  public synchronized void setPersister(ConfigPersister persister) {
    // can't change it now!
    if (null != this.persister) {
      throw new IllegalStateException();
    }
    this.persister = persister;

    final Environment env = Environment.getInstance();
    // May register a default SystemConfiguration and FileSystem in the Environment as a side
    // effect.
    final FileSystem fs = this.getFileSystem(env);

    // ok to be null here
    if (null == this.propertyOverrides) {
      this.propertyOverrides = env.getSystemProvider(PropertyOverrides.class, false);
      if (null != this.propertyOverrides) {
        // The overrides are given the same FileSystem that getFileSystem resolved, so they read
        // from the same configuration layout.
        this.propertyOverrides.setFileSystem(fs);
      }
    }
    // Only fills the gap, so a handler injected through setProblemHandler takes precedence.
    if (null == this.probHandler) {
      this.probHandler = env.getSystemProvider(ConfigurationProblemHandler.class, false);
    }
  } // setPersister()

  @Override
  public ConfigPersister getPersister() {
    // Lazy path taken on first use. Overrides and the problem handler are resolved before the
    // persister because a default PropertiesBasedConfigPersister captures both at construction.
    if (null == this.persister) {
      final Environment env = Environment.getInstance();
      final FileSystem fs = this.getFileSystem(env);

      // ok to be null here
      if (null == this.propertyOverrides) {
        this.propertyOverrides = env.getSystemProvider(PropertyOverrides.class, false);
        if (null != this.propertyOverrides) {
          this.propertyOverrides.setFileSystem(fs);
        }
      }
      if (null == this.probHandler) {
        this.probHandler = env.getSystemProvider(ConfigurationProblemHandler.class, false);
      }

      // A persister already registered in the Environment is preferred over building one.
      ConfigPersister configPersister = env.getSystemProvider(ConfigPersister.class, false);
      if (null == configPersister) {
        // The default persister is rooted at the file system's configuration directory.
        final FileInfo configPath = fs.getConfigDirectory();
        configPersister = new PropertiesBasedConfigPersister(configPath, this.getResolver(),
            this.propertyOverrides, this.probHandler);
        // Registering it lets other components sharing this Environment reuse the same persister.
        env.setSystemProvider(ConfigPersister.class, configPersister);
      } // fi null == configPersister
      // Goes through setPersister so the write-once guard applies. The override and handler
      // lookups it repeats find the fields already resolved.
      this.setPersister(configPersister);
    } // fi null == this.persister

    return this.persister;
  } // getPersister()

  /**
   * Guarantees a SystemConfiguration exists before a DefaultFileSystem is built, because the file
   * system is constructed from it. Anything created is registered back into the Environment.
   */
  protected FileSystem getFileSystem(final Environment env) {
    SystemConfiguration defSysCfg = env.getSystemProvider(SystemConfiguration.class, true);
    if (null == defSysCfg) {
      defSysCfg = new DefaultSystemConfiguration();
      env.setSystemProvider(SystemConfiguration.class, defSysCfg);
    }
    FileSystem fs = env.getSystemProvider(FileSystem.class, false);
    if (null == fs) {
      fs = new DefaultFileSystem(defSysCfg);
      env.setSystemProvider(FileSystem.class, fs);
    }

    return fs;
  } // getFileSystem()

  /**
   * Allows the optional {@link ClassResolver} to be set.
   * @param resolver - the {@link ClassResolver} to use to load classes.
   */
  public synchronized void setResolver(ClassResolver resolver) {
    // can't change it now!
    if (null != this.resolver) {
      // Like the persister, the resolver can be set once until reset clears it.
      throw new IllegalStateException();
    }
    this.resolver = resolver;
  } // setResolver()

  /**
   * @return the currently set {@link ClassResolver} or the default version.
   */
  protected ClassResolver getResolver() {
    // While unset, the Environment's resolver is returned each time and is not stored, so a later
    // setResolver call still succeeds.
    if (null == this.resolver) {
      return Environment.getInstance().getClassResolver();
    }
    return this.resolver;
  } // getResolver()

  /**
   * Adds to the existing set instead of replacing it, so listeners registered earlier through
   * addListener are kept. Unlike addListener, these listeners are not replayed the existing
   * configurations.
   */
  @Inject
  void setConfigListeners(List<Reference<ConfigurationListener>> cfgListeners) {
    this.listeners.addAll(cfgListeners);
  } // setConfigListeners()

  @Inject
  void setConfigInterceptors(List<Reference<ConfigurationInterceptor>> cfgInterceptors) {
    // The injected list is kept as given, and its iteration order is the order in which
    // interceptors run.
    this.interceptors = cfgInterceptors;
  } // setConfigInterceptors()

  @Optional
  @Inject
  void setServices(ServicesWriteable services) {
    // Optional. While null, addConfiguration and updateConfiguration skip registration and only
    // log, and removeConfiguration skips releasing.
    this.services = services;
  } // setServices()

  @Optional
  @Inject
  void setProblemHandler(final ConfigurationProblemHandler probHandler) {
    // Overwrites any handler found by setPersister. A persister that was already built keeps the
    // handler it was constructed with.
    this.probHandler = probHandler;
  }

  /**
   * Synchronized so the replay of existing configurations cannot interleave with add, update or
   * remove. The replay goes through fire, which notifies every registered listener, each followed
   * by a CHANGED notification, with null affected services.
   */
  @Override
  public synchronized void addListener(ConfigurationListener listener) {
    // seed them with all currently configured
    // but only if it was added as a *new* listener
    if (this.listeners.add(new SimpleReference<ConfigurationListener>(listener))) {
      // if it's a new one, fire all the existing configuration as "added"
      for (ProviderConfiguration<?> config : this.beansToProviderConfigurations.values()) {
        final boolean verify = this.fire(ConfigurationListener.Type.ADDED, config, config, null);
        // fire only returns false for UPDATING or UPDATED, so ADDED is expected to come back true.
        assert verify;
      }
    }
  } // addListener()

  @Override
  public boolean removeListener(ConfigurationListener listener) {
    // Removal depends on a fresh SimpleReference around the same listener being equal to the one
    // stored by addListener.
    return this.listeners.remove(new SimpleReference<ConfigurationListener>(listener));
  } // removeListener()

  @Override
  public boolean canPersist() {
    // Only checks that a configuration directory is configured. It does not check that the
    // directory exists or can be written.
    final File configDir = this.getSystemConfiguration().getConfigurationDirectory();
    return (null != configDir);
  } // canPersist()

  @Override
  public <T> ProviderConfiguration<T> createProviderConfiguration(String configBaseName,
      String instanceId, T configBean, Class<T> configBeanType) {
    final ProviderHelper helper = ProviderHelper.getInstance();
    if (null == configBeanType) {
      if (null == configBean) {
        // With neither a type nor a bean, there is nothing to infer a type from.
        throw new IllegalArgumentException();
      }
      configBeanType = (Class<T>)configBean.getClass();
      // do they just use the declared type
      if (configBeanType.isAnonymousClass()) {
        final Set<Class<?>> configByClasses = helper.classInterfacesOfHavingAnnotation(
            configBeanType, ConfigBean.class);
        // if we can't find *exactly* one, we throw
        if (1 != configByClasses.size()) {
          // Thrown both for zero candidates and for two or more.
          throw new IllegalArgumentException("unknown or ambiguous "
              + ConfigBean.class.getSimpleName() + " provided: " + configByClasses);
        }
        configBeanType = (Class<T>)configByClasses.iterator().next();
      } // fi configType.isAnonymousType()
    } // fi configType not provided

    if (null == configBaseName) {
      configBaseName = helper.configBeanNameOf(null, configBean, configBeanType);
    }

    final ProviderConfiguration<T> pc;
    // A null bean with an explicit type also lands in this branch, because isInstance(null) is
    // false, and is then rejected.
    if (!configBeanType.isInstance(configBean)) {
      if (null == configBean) {
        throw new IllegalArgumentException();
      }
      pc = BasicProviderConfiguration.create(configBaseName, null, configBean);
    } else {
      pc = BasicProviderConfiguration.create(configBaseName, null,
          helper.toBeanMap(configBean, false), configBean, configBeanType, true);
    }
    // A null instance id leaves whatever id the factory assigned.
    if (null != instanceId) {
      pc.getConfiguration().setInstanceId(instanceId);
    }
    return pc;
  } // createProviderConfiguration()

  @Override
  public <T> ProviderConfiguration<T> createProviderConfiguration(String configBaseName,
      String instanceId, Properties props, Class<T> configBeanType) {
    // The public Properties variant always applies validation. Only getAllUnconfigured skips it.
    return this.internalCreateProviderConfiguration(configBaseName, instanceId, props,
        configBeanType, true);
  } // createProviderConfiguration()

  /**
   * Requires a type. applyValidation is false only when building the placeholder configurations of
   * getAllUnconfigured, which pass null properties.
   */
  private <T> ProviderConfiguration<T> internalCreateProviderConfiguration(String configBaseName,
      String instanceId, Properties props, Class<T> configBeanType, boolean applyValidation) {
    if (null == configBeanType) {
      throw new IllegalArgumentException();
    }
    final ProviderHelper helper = ProviderHelper.getInstance();
    if (null == configBaseName) {
      configBaseName = helper.configBeanNameOf(null, null, configBeanType);
    }
    // The alias list may be null. When present it is changed in place to drop the base name, so
    // the base name is not also listed as its own alias, which requires the helper to return a
    // mutable list.
    List<String> aliases = helper.configBeanAliasNamesOf(null, configBeanType);
    if (null != aliases) {
      aliases.remove(configBaseName);
    }
    final ProviderConfiguration<T> pc = BasicProviderConfiguration.create(configBaseName, aliases,
        props, configBeanType, applyValidation);
    if (null != instanceId) {
      pc.getConfiguration().setInstanceId(instanceId);
    }
    return pc;
  } // internalCreateProviderConfiguration()

  @Override
  public <T> ProviderConfiguration<T> createProviderConfiguration(Configuration cfg,
      Class<T> configBeanType) {
    // Wraps an existing Configuration for the given bean type.
    return BasicProviderConfiguration.create(cfg, cfg, configBeanType);
  } // createProviderConfiguration()

  @Override
  public List<Object> addConfiguration(final ProviderConfiguration<?> config, boolean persist) {
    // Convenience form that registers both the config beans and any services spawned by listeners.
    return this.addConfiguration(config, persist, true, true);
  } // addConfiguration()

  /**
   * Returns an empty list for duplicates by name plus instance id, for beans already handled, and
   * when the runtime configuration is vetoed. Otherwise the order is: interceptors, validation,
   * ADDING, recording in both maps, optional storage, registration, and ADDED. Validation may
   * reject the configuration and the base fire never refuses ADDING. The persist flag is honoured
   * even when the runtime configuration is vetoed or invalid.
   */
  @Override
  @SuppressWarnings("unchecked")
  public synchronized List<Object> addConfiguration(final ProviderConfiguration<?> _config,
      boolean _persist, boolean registerBeans, boolean registerSpawnedServices) {
    this.assertIsValid(_config);
    if (!this.assertNotDuplicate(_config)) {
      return Collections.emptyList();
    }

    // Handed to listeners as the affected-services list on ADDING. Whatever they put in it is
    // treated as services spawned for this configuration and registered below.
    List<?> tmpServices = new ArrayList<Object>();
    final List<Object> affectedServices = new ArrayList<Object>();
    final Object configBean = _config.getConfigBean();
    assert null != configBean;

    // Checked against the original bean, before any interceptor could replace the configuration.
    final boolean containsKey = this.beansToConfiguredServices.containsKey(configBean);
    if (containsKey) {
      LAZY.LOG.alreadyHandledConfigBean(configBean);
    } else {
      // Writable holders let interceptors swap the runtime or persisted configuration, or change
      // or null the persist flag. Both configuration holders start out as the given configuration.
      final SimpleReferenceWriteable<Boolean> persistRef = new SimpleReferenceWriteable<Boolean>(_persist);
      final SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcRef = new SimpleReferenceWriteable<ProviderConfiguration<?>>(_config);
      final SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcRef = new SimpleReferenceWriteable<ProviderConfiguration<?>>(
          _config);
      this.callInterceptors(runtimePcRef, persistPcRef, persistRef);

      // validate the resulting ProviderConfiguration..
      boolean persisted = false;
      // A null here means an interceptor withdrew the runtime configuration. Only the persistence
      // step at the end can still run.
      ProviderConfiguration<?> runtimePc = runtimePcRef.get();
      if (null != runtimePc) {
        // The bean is captured before validation, so a configuration returned by validate is
        // recorded and registered under this bean.
        Object newConfigBean = runtimePc.getConfigBean();
        final ConfiguredByDef cfgDef = BasicConfiguredByDef.create(runtimePc);
        // validate returns Object and yields null when the configuration is rejected.
        runtimePc = (ProviderConfiguration<?>)BasicProvider.validate(cfgDef, runtimePc, this.probHandler);

        if (null != runtimePc) {
          // fire adding and create services
          // NOTE it's actually callbacks on the listeners.
          boolean keepGoing = this.fire(ConfigurationListener.Type.ADDING, runtimePc, runtimePc,
              tmpServices);

          if (keepGoing) {
            // Identity test. It is true when an interceptor substituted a configuration carrying a
            // different bean, and any entries kept under the original bean are moved to the new
            // one.
            if (newConfigBean != configBean) { // replaced the bean
              // migrate all of the associated services
              this.beansToProviderConfigurations.remove(configBean);
              List<ProviderServiceInstance<?>> previous = this.beansToConfiguredServices
                  .remove(configBean);
              if (previous != null) {
                this.beansToConfiguredServices.addAll(newConfigBean, previous);
              } else {
                // A null entry creates the key so the bean counts as handled. addConfiguredBy
                // removes this placeholder once a real service is recorded.
                this.beansToConfiguredServices.add(newConfigBean, null);
              }
              this.beansToProviderConfigurations.put(newConfigBean, runtimePc);
            } // fi changed config bean
            else if (!this.beansToConfiguredServices.containsKey(configBean)) {
              this.beansToConfiguredServices.add(configBean, null);
              this.beansToProviderConfigurations.put(configBean, runtimePc);
            }

            // An interceptor may have nulled the flag, and null is treated as do-not-persist.
            if (null != persistRef.get() && persistRef.get()) {
              final ProviderConfiguration<?> persistPc = persistPcRef.get();
              assert null != persistPc;
              try {
                // Stores the persisted variant, which can differ from the runtime configuration if
                // an interceptor replaced either one.
                this.getPersister().store(persistPc);
                persisted = true;
              } catch (IOException e) {
                // An I/O failure surfaces after both maps were updated but before registration and
                // the ADDED notification.
                throw new PlatformRuntimeException(e);
              } // yrt
            } // fi persist

            String instance = runtimePc.getConfiguration().getInstanceId();
            // For example, name "db" with instance id "2" becomes "db-2". That string is the alias
            // the services are registered under and the key updateConfiguration and
            // removeConfiguration look up.
            String name = this.computeName(runtimePc, instance, tmpServices);
            // The set removes duplicate names as spawned services contribute their aliases. The
            // list copy is what register accepts.
            final LinkedHashSet<String> _aliases = new LinkedHashSet<String>();
            _aliases.add(name);
            List<String> aliases = new LinkedList<String>(_aliases);
            // register the config and the bean as services
            if (null != this.services) {
              if (registerBeans) {
                // Numeric instance ids outrank the default. Instance "3" gives 1000 - 3 = 997,
                // while "main" or a null id makes parseInt throw and leaves the rank at 5.
                int serviceRank = 5;
                try {
                  final int instanceAsInt = Integer.parseInt(instance);
                  serviceRank = HIGH_SERVICE_RANK - instanceAsInt;
                } catch (NumberFormatException nfe) {
                  // ignore -- default
                }
                // The configuration is registered only under the ProviderConfiguration contract.
                // The bean below is registered under its config types and their @Contract
                // interfaces.
                final Set<String> contracts1 = Collections.singleton(ProviderConfiguration.class
                    .getName());
                final Reference<?> ref1 = this.services.register(runtimePc, null, aliases,
                    contracts1, null, true, serviceRank, true, true);
                assert null != ref1;
                affectedServices.add(ref1);

                final Set<String> contracts2 = this.getConfigTypes(runtimePc);
                final Reference<?> ref2 = this.services.register(newConfigBean, null, aliases,
                    contracts2, null, true, serviceRank, true, true);
                assert null != ref2;
                assert ref1 != ref2;
                affectedServices.add(ref2);
              } // fi register beans
              else {
                // Without registration, the raw configuration and bean are returned in place of
                // service references.
                affectedServices.add(runtimePc);
                affectedServices.add(newConfigBean);
              }
              if (registerSpawnedServices) {

                // also register everything created..
                final ProviderHelper helper = ProviderHelper.getInstance();
                // Each spawned service is registered under all its contracts plus its concrete
                // class name and linked to runtimePc. Aliases accumulate, so the n-th service also
                // carries the aliases of every service before it.
                for (final Object service : tmpServices) {
                  final Set<String> contracts = helper.allContractsOf(service);
                  contracts.add(service.getClass().getName());
                  _aliases.addAll(ProviderHelper.getInstance().aliasNamesOf(service));
                  aliases = new LinkedList<String>(_aliases);
                  final Reference<?> ref = this.services.register(service, null, aliases,
                      contracts, null, true, null, true, true, runtimePc);
                  assert null != ref;
                  affectedServices.add(ref);
                }
                // now initialize them all in case they depend on each other
                for (final Object service : tmpServices) {
                  this.services.initialize(service);
                }
              } // fi registerSpawnedServices
              else {
                // Spawned services that are not registered are returned as plain objects.
                affectedServices.addAll(tmpServices);
              }
            } // fi have a Services instance
            else {
              if (registerBeans) {
                LAZY.LOG.unableToRegisterIntoServices(runtimePc);
              }
              if (registerSpawnedServices) {
                LAZY.LOG.unableToRegisterIntoServices(affectedServices);
              }
            } // fi no Services instance

            // finalize adding the bean..
            keepGoing = this.fire(ConfigurationListener.Type.ADDED, runtimePc, runtimePc,
                tmpServices);
            assert keepGoing;
          } // fi keepGoing
        } // fi still valid
      } // fi configs didn't get vetoed

      // Covers runs where the runtime configuration was withdrawn or rejected. The persisted
      // variant is still written when the flag asks for it.
      if (!persisted && null != persistRef.get() && persistRef.get()) {
        final ProviderConfiguration<?> persistPc = persistPcRef.get();
        assert null != persistPc;
        try {
          this.getPersister().store(persistPc);
          persisted = true;
        } catch (IOException e) {
          throw new PlatformRuntimeException(e);
        } // yrt
      } // fi persist
    } // fi not already handled

    // Unmodifiable. Entries are service references, or raw objects when registration was skipped.
    return Collections.unmodifiableList(affectedServices);
  } // addConfiguration()

  /**
   * Name precedence: an explicit configuration name, then the name of the only spawned service,
   * then the bean name derived from the single config type. The ranking is appended after a dash,
   * so a null instance id gives a name like "db-null", the form loadDefaults checks.
   */
  protected String computeName(final ProviderConfiguration<?> pc, final String ranking,
      final List<?> services) {
    final Configuration cfg = pc.getConfiguration();
    String name = cfg.getName();
    if (null == name) {
      final ProviderHelper helper = ProviderHelper.getInstance();
      if (null != services && 1 == services.size()) {
        final Object service = services.get(0);
        assert null != service;
        name = helper.nameOf(service);
      }
      if (null == name) {
        // The fallback name is only defined for a configuration with exactly one config type.
        assert 1 == pc.getConfigTypes().size();
        @SuppressWarnings("unchecked")
        final Class<?> cfgBeanType = pc.getConfigTypes().iterator().next();
        final Object cfgBean = pc.getConfigBean();
        name = helper.configBeanNameOf(null, cfgBean, cfgBeanType);
      }
    }
    name = name + "-" + ranking;
    return name;
  } // computeName()

  protected Set<String> getConfigTypes(final ProviderConfiguration<?> config) {
    final Set<Class> classes = config.getConfigTypes();
    assert null != classes && !classes.isEmpty();
    final ProviderHelper helper = ProviderHelper.getInstance();
    final HashSet<String> contracts = new HashSet<String>();
    for (final Class<?> c : classes) {
      contracts.add(c.getName());
      final Set<Class<?>> additional = helper.classInterfacesOfHavingAnnotation(c, Contract.class);
      for (final Class sub : additional) {
        contracts.add(sub.getName());
      }
    }

    return contracts;
  } // getConfigTypes()

  /**
   * Runs the interceptors as a chain over one shared iterator. Each proceed call hands control to
   * the next interceptor, so one that never calls proceed stops the rest. The chain passed to
   * proceed is ignored in favour of the captured iterator.
   */
  protected void callInterceptors(
      final SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcCfg,
      final SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcCfg,
      final SimpleReferenceWriteable<Boolean> persistRef) {
    if (null != this.interceptors) {
      final Iterator<Reference<ConfigurationInterceptor>> iter = this.interceptors.iterator();
      // An empty list skips the chain and the replacement logging.
      if (iter.hasNext()) {
        ConfigurationInterceptor.Chain chain = new ConfigurationInterceptor.Chain() {
          @Override
          public void proceed(
              SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcCfg,
              SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcCfg,
              SimpleReferenceWriteable<Boolean> persistCfgRef,
              com.priraro.config.spi.ConfigurationInterceptor.Chain chain) {
            if (iter.hasNext()) {
              ConfigurationInterceptor svc = iter.next().get();
              svc.intercept(runtimePcCfg, persistPcCfg, persistCfgRef, chain);
            }
          }
        };
        // Snapshots taken before the chain so replacements can be detected by identity afterwards.
        final ProviderConfiguration<?> oldRuntimeConfig = runtimePcCfg.get();
        assert null != oldRuntimeConfig;
        final ProviderConfiguration<?> oldPersistConfig = persistPcCfg.get();
        assert null != oldPersistConfig;
        chain.proceed(runtimePcCfg, persistPcCfg, persistRef, chain);
        final ProviderConfiguration<?> newRuntimeConfig = runtimePcCfg.get();
        if (newRuntimeConfig != oldRuntimeConfig) {
          LAZY.LOG.interceptorReplaced("runtime", oldRuntimeConfig, newRuntimeConfig);
        }
        final ProviderConfiguration<?> newPersistConfig = persistPcCfg.get();
        if (newPersistConfig != oldPersistConfig) {
          LAZY.LOG.interceptorReplaced("persistence", oldPersistConfig, newPersistConfig);
        }
      }
    }
  } // callInterceptors

  /**
   * Reports a duplicate by logging and returning false instead of throwing, and addConfiguration
   * then returns an empty list.
   */
  protected boolean assertNotDuplicate(final ProviderConfiguration<?> config) {
    if (this.isDuplicate(config)) {
      LAZY.LOG.alreadyHandledConfigBean(config);
      return false;
    } else {
      return true;
    }
  } // assertNotDuplicate()

  public boolean isDuplicate(final ProviderConfiguration<?> config) {

    // the assumption is that there will only be one provider configured
    // *with the same name*.
    final Configuration cfg = config.getConfiguration();
    final String name0 = cfg.getName();
    // Compares by "name-instanceId" with a null name read as empty. For example, a new "db"
    // instance "1" matches an existing "db" instance "1" ("db-1"), but not instance "2". A
    // configuration with no config types is never a duplicate.
    final String nameAndId0 = (null == name0 ? "" : name0) + "-" + cfg.getInstanceId();
    final Iterator<Class> iter = config.getConfigTypes().iterator();
    while (iter.hasNext()) {
      final Class c = iter.next();
      // With a null name, this lookup falls through to matching by type alone.
      final List<ProviderConfiguration<?>> list = this.getConfigurations(name0, c);
      for (final ProviderConfiguration<?> pc : list) {
        final Configuration cfg1 = pc.getConfiguration();
        final String name1 = cfg1.getName();
        final String nameAndId1 = (null == name1 ? "" : name1) + "-" + cfg1.getInstanceId();
        if (Utils.eq(nameAndId0, nameAndId1)) {
          return true;
        } // fi match
      } // next pc
    } // next key

    return false;
  }

  @Override
  public <T> boolean updateConfiguration(final ProviderConfiguration<?> oldConfig,
      final T newConfigBean, boolean persist) {
    // Convenience forms that return no configurations to the caller. This one also re-registers
    // the beans.
    return this.updateConfiguration(oldConfig, newConfigBean, null, null, persist, true);
  } // updateConfiguration()

  @Override
  public <T> boolean updateConfiguration(final ProviderConfiguration<?> oldConfig,
      final T newConfigBean, boolean persist, boolean registerBeans) {
    return this.updateConfiguration(oldConfig, newConfigBean, null, null, persist, registerBeans);
  } // updateConfiguration()

  /**
   * The replacement may be given as a bean or as a whole ProviderConfiguration, whose bean is then
   * used. It keeps the old name, instance id, first config type and file path. UPDATING prepares
   * the affected services and can refuse the update; storage and re-registration follow, then both
   * maps are rekeyed and UPDATED commits. Returns false when prepare or commit fails; the output
   * holders receive the runtime configuration on success and the persisted one if it was written.
   */
  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> boolean updateConfiguration(
      final ProviderConfiguration<?> oldConfig,
      T newConfigBean,
      SimpleReferenceWriteable<ProviderConfiguration<?>> retPersistedConfigRef,
      final SimpleReferenceWriteable<ProviderConfiguration<?>> retRuntimeConfigRef,
      boolean _persist, boolean registerBeans) {

    if (ProviderConfiguration.class.isInstance(newConfigBean)) {
      final ProviderConfiguration<?> pc = ProviderConfiguration.class
          .cast(newConfigBean);
      this.assertIsValid(pc);
      newConfigBean = (T)pc.getConfigBean();
    } // fi

    this.assertIsValid(oldConfig);
    final Configuration oldConfiguration = oldConfig.getConfiguration();
    // Services were registered under this "name-instanceId" alias, for example "db-2", and the new
    // registration reuses it.
    final String oldName = oldConfiguration.getName() + "-" + oldConfiguration.getInstanceId();
    final String oldRanking = oldConfiguration.getInstanceId();
    final String name = oldName; // we don't change the name or the instance id
    final SimpleReferenceWriteable<Boolean> persistRef = new SimpleReferenceWriteable<Boolean>(_persist);

    final ProviderConfiguration<?> _config = this.createProviderConfiguration(
        oldConfiguration.getName(),
        oldConfiguration.getInstanceId(),
        newConfigBean,
        oldConfig.getConfigTypes().iterator().next());
    _config.setFileNamePath(oldConfig.getFileNamePath()); // stored where the old one was, e.g. its configuration.ini section

    final SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcRef = new SimpleReferenceWriteable<ProviderConfiguration<?>>(
        (ProviderConfiguration<?>) _config);
    final SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcRef = new SimpleReferenceWriteable<ProviderConfiguration<?>>(
        (ProviderConfiguration<?>) _config);
    this.callInterceptors(runtimePcRef, persistPcRef, persistRef);

    boolean persisted = false;
    boolean success = true;

    ProviderConfiguration<?> runtimePc = runtimePcRef.get();
    if (null != runtimePc) {
      final ConfiguredByDef cfgDef = BasicConfiguredByDef.create(runtimePc);

      // Fails before any state changes unless the definition's type is a supertype of the new
      // bean's class.
      if (null == cfgDef.value() || !cfgDef.value().isAssignableFrom(newConfigBean.getClass())) {
        throw new IllegalArgumentException("expected assignability to "
            + newConfigBean.getClass() + " but was not: " + cfgDef);
      }

      runtimePc = (ProviderConfiguration<?>)BasicProvider.validate(cfgDef, runtimePc, this.probHandler);

      if (null != runtimePc) {
        final Object oldConfigBean = oldConfig.getConfigBean();
        final ProviderConfiguration<?> oldConfigBeanVerify = this.beansToProviderConfigurations
            .get(oldConfigBean);
        // The old configuration must equal the one recorded for its bean. Otherwise it is not a
        // current configuration of this registry.
        if (!Utils.eq(oldConfig, oldConfigBeanVerify)) {
          throw new IllegalArgumentException("config not found: " + oldConfig);
        }
        boolean containsKey = this.beansToConfiguredServices.containsKey(oldConfigBean);
        assert containsKey;
        List<ProviderServiceInstance<?>> oldBeanServices = this.beansToConfiguredServices
            .get(oldConfigBean);
        assert null != oldBeanServices;
        // UPDATING runs doPrepare on the services the old bean configured. False means a handler
        // refused and the handlers already prepared were rolled back.
        boolean keepGoing = this.fire(ConfigurationListener.Type.UPDATING, oldConfig, runtimePc,
            oldBeanServices);

        if (!keepGoing) {
          // Returns before storage, re-registration and the map changes, and also bypasses the
          // fallback persistence at the end.
          return false;
        }

        // get our values back in case we got changed in the fire()
        newConfigBean = (T)runtimePc.getConfigBean();
        final ProviderConfiguration<?> persistPc = persistPcRef.get();

        // now persist it all!
        if (null != persistRef.get() && persistRef.get()) {
          try {
            final ConfigPersister persister = this.getPersister();
            // The old record is removed before the new one is stored. The new one carries the old
            // file path set above.
            persister.remove(oldConfig);
            persister.store(persistPc);
            persisted = true;
          } catch (IOException e) {
            throw new PlatformRuntimeException(e);
          } // yrt
        } // fi persist

        if (registerBeans) {
          // re-register in Services
          if (null != this.services) {
            // Lookups pass false and tolerate missing registrations, so a configuration that was
            // never registered can still be updated.
            Reference<?> refa = this.services.lookup(ProviderConfiguration.class, name, false);
            if (null != refa) {
              Releaseable rel = this.services.getRegisteredService(refa);
              rel.release();
            }
            Reference<?> refb = this.services.lookup(oldConfig.getConfigTypes().iterator().next(),
                name, false);
            if (null != refb) {
              Releaseable rel = this.services.getRegisteredService(refb);
              rel.release();
            }
            // Re-registration always uses rank 5, unlike addConfiguration, which derives the rank
            // from a numeric instance id.
            int serviceRank = 5;
            final List<String> aliases = Collections.singletonList(name);
            final Set<String> contracts1 = Collections.singleton(ProviderConfiguration.class
                .getName());
            this.services.register(runtimePc, null, aliases, contracts1, null, true,
                serviceRank, true, true);

            final Set<String> contracts2 = this.getConfigTypes(runtimePc);
            this.services.register(newConfigBean, null, aliases, contracts2, null, true,
                serviceRank, true, true);
          } // fi have services
          else {
            LAZY.LOG.unableToRegisterIntoServices(runtimePc);
          }
        } // fi register beans

        // re-add the bean in beansToProviderConfigurations
        Object verify = this.beansToConfiguredServices.remove(oldConfigBean);
        assert null != verify;
        verify = this.beansToConfiguredServices.put(newConfigBean, oldBeanServices);
        assert null == verify;

        verify = this.beansToProviderConfigurations.remove(oldConfigBean);
        assert null != verify;
        verify = this.beansToProviderConfigurations.put(newConfigBean, runtimePc);
        assert null == verify;

        // UPDATED runs doCommit. By now the maps are swapped and storage is done, so a false
        // result reports a failed commit without undoing them.
        keepGoing = this.fire(ConfigurationListener.Type.UPDATED, oldConfig, runtimePc,
            oldBeanServices);

        success = keepGoing;
        if (success) {
          if (null != retRuntimeConfigRef) {
            retRuntimeConfigRef.set(runtimePc);
          }
        }
      } // fi not faled validation
    } // fi not faled interceptor

    // Reached when interceptors or validation withdrew the runtime configuration. The persisted
    // variant is still written if the flag asks for it.
    if (!persisted) {
      ProviderConfiguration<?> persistPc = persistPcRef.get();
      // now persist it all!
      if (null != persistRef.get() && persistRef.get()) {
        try {
          final ConfigPersister persister = this.getPersister();
          persister.remove(oldConfig);
          persister.store(persistPc);
          persisted = true;
        } catch (IOException e) {
          throw new PlatformRuntimeException(e);
        } // yrt
      } // fi persist
    } // fi persisted

    // The persisted holder is filled only when a write actually happened.
    if (persisted && null != retPersistedConfigRef) {
      retPersistedConfigRef.set(persistPcRef.get());
    }

    return success;
  } // updateConfiguration()

  @Override
  @SuppressWarnings("unchecked")
  public synchronized boolean removeConfiguration(ProviderConfiguration<?> config, boolean persist) {
    this.assertIsValid(config);
    final Object configBean = config.getConfigBean();

    boolean containsKey = this.beansToConfiguredServices.containsKey(configBean);

    if (containsKey) {
      boolean keepGoing = this.fire(ConfigurationListener.Type.REMOVING, config, config, null);
      if (!keepGoing) {
        return false;
      }
      this.beansToConfiguredServices.remove(configBean);
      this.beansToProviderConfigurations.remove(configBean);

      if (persist) {
        try {
          // Removes the stored record only when asked and only when the bean was registered.
          this.getPersister().remove(config);
        } catch (IOException e) {
          throw new PlatformRuntimeException(e);
        } // yrt
      } // fi persist
    } // fi containsKey

    if (null != this.services) {
      // Rebuilds the "name-instanceId" alias, for example "db-2", that addConfiguration registered
      // under.
      String name = config.getConfiguration().getName();
      String ranking = config.getConfiguration().getInstanceId();
      name = name + "-" + ranking;
      Reference<?> ref = this.services.lookup(ProviderConfiguration.class, name, true);
      assert null != ref;
      Releaseable rel = this.services.getRegisteredService(ref);
      rel.release();

      // Only the registration under the first config type is released.
      ref = this.services.lookup(config.getConfigTypes().iterator().next(), name, true);
      assert null != ref;
      rel = this.services.getRegisteredService(ref);
      rel.release();
    }

    boolean keepGoing = this.fire(ConfigurationListener.Type.REMOVED, config, config, null);
    assert keepGoing;

    return containsKey;
  } // removeConfiguration()

  @Override
  public Collection<ProviderConfiguration<?>> getConfigurations() {
    // Goes through getAllConfigured, which prunes beans with no configuration left.
    return this.getAllConfigured().keySet();
  } // getConfigurations()

  @Override
  public List<ProviderConfiguration<?>> getConfigurations(String name) {
    // Null or blank names return null rather than an empty list. The trimmed name must equal a
    // stored name exactly.
    if (null == name || name.trim().isEmpty()) {
      return null;
    }

    name = name.trim();
    final ArrayList<ProviderConfiguration<?>> list = new ArrayList<ProviderConfiguration<?>>();
    for (Map.Entry<Object, ProviderConfiguration<?>> entry : this.beansToProviderConfigurations
        .entrySet()) {
      final String eName = entry.getValue().getConfiguration().getName();
      if (Utils.eq(name, eName)) {
        list.add(entry.getValue());
      }
    } // next entry

    return Collections.unmodifiableList(list);
  } // getConfigurations()

  @Override
  public <T> List<ProviderConfiguration<T>> getConfigurations(final Class<T> configBeanType) {
    // Matches only configurations listing exactly this class among their types, not subtypes. A
    // null type returns null.
    if (null == configBeanType) {
      return null;
    }

    final ArrayList<ProviderConfiguration<?>> list = new ArrayList<ProviderConfiguration<?>>();
    for (final Map.Entry<Object, ProviderConfiguration<?>> entry : this.beansToProviderConfigurations
        .entrySet()) {
      if (entry.getValue().getConfigTypes().contains(configBeanType)) {
        list.add(entry.getValue());
      }
    } // next entry

    return Collections.unmodifiableList((List<ProviderConfiguration<T>>)(List<?>)list);
  } // getConfigurations()

  @Override
  public <T> List<ProviderConfiguration<T>> getConfigurations(final String name,
      final Class<T> configBeanType) {
    // A name takes precedence and the type then narrows the matches, giving a modifiable copy. A
    // type alone delegates to the type lookup, and with both null every configuration is returned
    // as an unmodifiable copy.
    if (null != name) {
      final List<ProviderConfiguration<?>> list = new ArrayList<ProviderConfiguration<?>>(
          this.getConfigurations(name));

      if (null != configBeanType) {
        final Iterator<ProviderConfiguration<?>> iter = list.iterator();
        while (iter.hasNext()) {
          final ProviderConfiguration<?> next = iter.next();
          if (!next.getConfigTypes().contains(configBeanType)) {
            iter.remove();
          }
        } // end while
      } // fi null != configBeanType

      return (List<ProviderConfiguration<T>>)(List<?>)list;
    } // if null != name
    else if (null != configBeanType) {
      final List<ProviderConfiguration<T>> pcs = this.getConfigurations(configBeanType);
      return pcs;
    } // else if null != configBeanType

    // fall through -- both are null
    return Collections.unmodifiableList((List<ProviderConfiguration<T>>)(List<?>)new ArrayList<ProviderConfiguration<?>>(
        this.beansToProviderConfigurations.values()));
  } // getConfigurations()

  /**
   * Records that a provider produced a service for this configuration. The bean's entry is created
   * if needed and the configuration is stored for it.
   */
  @Override
  public synchronized void addConfiguredBy(ProviderConfiguration<?> config, Provider<?> provider,
      Object service) {
    this.assertIsValid(config);
    final Object configBean = config.getConfigBean();
    this.beansToConfiguredServices.add(configBean, new BasicProviderServiceInstance(provider,
        service));
    // Drops the null placeholder that addConfiguration puts under a new bean, so only real service
    // instances remain.
    this.beansToConfiguredServices.removeEntry(configBean, null);

    this.beansToProviderConfigurations.put(configBean, config);
  } // addConfiguredBy()

  /**
   * Requires a configuration with a Configuration, and either a name or at least one config type.
   */
  protected void assertIsValid(ProviderConfiguration<?> config) {
    if (null == config || null == config.getConfiguration()) {
      throw new IllegalArgumentException();
    }
    if (null == config.getConfiguration().getName() && config.getConfigTypes().isEmpty()) {
      throw new IllegalArgumentException();
    }
  } // assertIsValid()

  /**
   * Logs and freezes the configuration, then tells each listener with a one-entry map from the
   * type to the configuration. UPDATING also freezes the new configuration and runs doPrepare, and
   * UPDATED runs doCommit. ADDED, UPDATED and REMOVED then send a second CHANGED notification.
   * Only prepare or commit can make the result false.
   */
  protected boolean fire(ConfigurationListener.Type type, ProviderConfiguration<?> config,
      ProviderConfiguration<?> newConfig, List<?> affectedServices) {
    LAZY.LOG.configuration(type, config);

    // Frozen before listeners see it, so they cannot change it.
    if (config instanceof ReadOnlyTarget) {
      ((ReadOnlyTarget)config).setReadOnly();
    } // fi

    if (!this.listeners.isEmpty()) {
      final Map<ConfigurationListener.Type, Set<ProviderConfiguration<?>>> map = Collections
          .<ConfigurationListener.Type, Set<ProviderConfiguration<?>>> singletonMap(type,
              Collections.<ProviderConfiguration<?>> singleton(config));
      for (Reference<ConfigurationListener> listenerRef : this.listeners) {
        final ConfigurationListener listener = listenerRef.get();
        // Listener references that resolve to null are skipped.
        if (null != listener) {
          listener.onConfigurationChange(this, map, affectedServices);
        }
      } // next listener
    }

    // do two-phase commit based on the affected services
    boolean result = true;
    if (ConfigurationListener.Type.UPDATING == type) {
      assert null != newConfig;
      if (newConfig instanceof ReadOnlyTarget) {
        ((ReadOnlyTarget)newConfig).setReadOnly();
      } // fi
      result = doPrepare(config, newConfig, affectedServices);
    } else if (ConfigurationListener.Type.UPDATED == type) {
      assert null != newConfig;
      result = this.doCommit(config, newConfig, affectedServices);
    }

    if (!this.listeners.isEmpty() && (ConfigurationListener.Type.UPDATED == type
        || ConfigurationListener.Type.ADDED == type || ConfigurationListener.Type.REMOVED == type)) {
      final Map<ConfigurationListener.Type, Set<ProviderConfiguration<?>>> map = Collections
          .<ConfigurationListener.Type, Set<ProviderConfiguration<?>>> singletonMap(
              ConfigurationListener.Type.CHANGED,
              Collections.<ProviderConfiguration<?>> singleton(config));
      for (Reference<ConfigurationListener> listenerRef : this.listeners) {
        final ConfigurationListener listener = listenerRef.get();
        if (null != listener) {
          listener.onConfigurationChange(this, map, affectedServices);
        }
      } // next listener
    } // fi should notify change

    return result;
  } // fire()

  /**
   * Prepares each change handler among the affected services in list order. The first
   * PlatformException stops the loop, and only handlers prepared before it are rolled back. For
   * handlers A, B and C where B throws, A is rolled back, C is never called, and the result is
   * false.
   */
  protected boolean doPrepare(final ProviderConfiguration<?> config,
      final ProviderConfiguration<?> newConfig, List<?> affectedServices) {

    boolean rollback = false;

    final List<DynamicConfigurationChangeHandler<?>> prepared = new ArrayList<DynamicConfigurationChangeHandler<?>>();
    LAZY.LOG.preparingUpdate(newConfig);
    final MVMap<ProviderConfiguration<?>, Object> allConfigChanges = this.getDeltaMap(newConfig,
        affectedServices);
    // notify everyone of the update via the "prepare" callback
    for (final Object service : allConfigChanges.get(newConfig)) {
      if (!DynamicConfigurationChangeHandler.class.isInstance(service)) {
        continue;
      }
      final DynamicConfigurationChangeHandler dcch = DynamicConfigurationChangeHandler.class
          .cast(service);
      try {
        dcch.prepare(newConfig, allConfigChanges, Collections.emptySet());
        prepared.add(dcch);
      } catch (PlatformException e) {
        rollback = true;
        LAZY.LOG.rollingBackUpdate(newConfig);
        break;
      }
    } // next dhh

    if (rollback) {
      for (final DynamicConfigurationChangeHandler dcch : prepared) {
        try {
          dcch.rollback(newConfig, allConfigChanges, Collections.emptySet());
        } catch (PlatformException e) {
          // Rollback failures are logged and do not stop the remaining rollbacks.
          LAZY.LOG.swallowing(e);
        } // yrt
      } // next dcch
    } // fi rollback

    return !rollback;
  } // doPrepare()

  /**
   * Commits every change handler even after a failure. Any PlatformException is logged and turns
   * the result false, and nothing is rolled back.
   */
  protected boolean doCommit(final ProviderConfiguration<?> config,
      final ProviderConfiguration<?> newConfig, List<?> affectedServices) {
    LAZY.LOG.committingUpdate(newConfig);
    final MVMap<ProviderConfiguration<?>, Object> allConfigChanges = this.getDeltaMap(newConfig,
        affectedServices);
    boolean success = true;
    // it all went well
    for (final Object service : allConfigChanges.get(newConfig)) {
      if (!DynamicConfigurationChangeHandler.class.isInstance(service)) {
        continue;
      }
      final DynamicConfigurationChangeHandler dcch = DynamicConfigurationChangeHandler.class
          .cast(service);
      try {
        dcch.commit(newConfig, allConfigChanges, Collections.emptySet());
      } catch (PlatformException e) {
        LAZY.LOG.swallowing(e);
        success = false;
      }
    } // next dhh

    return success;
  } // doCommit()

  /**
   * Builds a read-only map from the new configuration to every service instance in the affected
   * list. Each element must be a ProviderServiceInstance or the cast throws; null elements are
   * skipped because Class.cast returns null for them.
   */
  @SuppressWarnings("unchecked")
  protected MVMap<ProviderConfiguration<?>, Object> getDeltaMap(
      final ProviderConfiguration<?> newConfig, final List<?> affectedServices) {
    assert null != affectedServices;
    final MVMap<ProviderConfiguration<?>, Object> allConfigChanges = new MVMap<ProviderConfiguration<?>, Object>();
    for (final Object o : affectedServices) {
      final ProviderServiceInstance<?> psi = ProviderServiceInstance.class.cast(o);
      if (null != psi) {
        final Object service = psi.getServiceInstance();
        allConfigChanges.add((ProviderConfiguration<?>)newConfig, (Object)service);
      }
    } // next affectedService

    allConfigChanges.setReadOnly();
    return allConfigChanges;
  } // getDeltaMap()

  /**
   * Matches by name and instance id, null-safe, rather than by identity, so an equal but separate
   * configuration finds the same services. The first match wins, and null is returned when there
   * is none.
   */
  @Override
  public List<ProviderServiceInstance<?>> getConfiguredBy(ProviderConfiguration<?> config) {
    final Configuration cfg1 = config.getConfiguration();
    for (final Map.Entry<Object, List<ProviderServiceInstance<?>>> entry : this.beansToConfiguredServices
        .entrySet()) {
      final Object configBean = entry.getKey();
      final ProviderConfiguration<?> pc = this.beansToProviderConfigurations.get(configBean);
      if (null == pc) {
        continue;
      }
      final Configuration cfg2 = pc.getConfiguration();

      if (PicoUtils.eq(cfg1.getName(), cfg2.getName())
          && PicoUtils.eq(cfg1.getInstanceId(), cfg2.getInstanceId())) {
        return entry.getValue();
      }
    } // next entry

    return null;

  } // getConfiguredBy()

  /**
   * Builds a read-only snapshot from configuration to service list. As a side effect it deletes
   * beans that no longer have a configuration, for example those left behind by reset.
   */
  @Override
  public Map<ProviderConfiguration<?>, List<ProviderServiceInstance<?>>> getAllConfigured() {
    MVMap<ProviderConfiguration<?>, ProviderServiceInstance<?>> all = new MVMap<ProviderConfiguration<?>, ProviderServiceInstance<?>>();
    for (final Map.Entry<Object, List<ProviderServiceInstance<?>>> entry : this.beansToConfiguredServices
        .entrySet()) {
      final Object configBean = entry.getKey();
      final ProviderConfiguration<?> pc = this.beansToProviderConfigurations.get(configBean);
      if (null == pc) { /* no configuration left for this bean; drop it */
        this.beansToConfiguredServices.remove(configBean);
        continue;
      }
      all.put(pc, entry.getValue());
    } // next entry

    return all.readOnlyClone();
  } // getAllConfigured()

  /**
   * Maps each config type to the available providers that accept it, removes types already used by
   * a configured entry, and wraps each remaining type in an unvalidated placeholder configuration.
   * For example, P1 with types A and B and P2 with B, where B is configured, gives placeholder(A)
   * mapped to [P1].
   */
  @Override
  public Map<ProviderConfiguration<?>, List<Provider<?>>> getAllUnconfigured() {
    final MVMap<Class<?>, Provider<?>> configTypes = new MVMap<Class<?>, Provider<?>>();
    // collect the configuration types of all available providers
    final AvailableProviders availableProviders = Environment.getInstance().getSystemProvider(
        AvailableProviders.class, true);
    final Set<Provider<?>> avail = availableProviders.getProviders();
    for (final Provider<?> provider : avail) {
      for (final Class<?> c : provider.getConfigTypes()) {
        configTypes.add(c, provider);
      }
    } // next provider

    final Map<ProviderConfiguration<?>, List<ProviderServiceInstance<?>>> allConfigured = this
        .getAllConfigured();
    for (final Map.Entry<ProviderConfiguration<?>, List<ProviderServiceInstance<?>>> e : allConfigured
        .entrySet()) {
      final ProviderConfiguration<?> pc = e.getKey();
      for (final Class<?> c : pc.getConfigTypes()) {
        configTypes.remove(c);
      }
    } // next configured

    final MVMap<ProviderConfiguration<?>, Provider<?>> result = new MVMap<ProviderConfiguration<?>, Provider<?>>();
    for (final Map.Entry<Class<?>, List<Provider<?>>> e : configTypes.entrySet()) {
      final Class<?> configType = e.getKey();
      final List<Provider<?>> providers = e.getValue();
      // create a provider configuration with the type
      final ProviderConfiguration<?> pc = this.internalCreateProviderConfiguration(null, null,
          (Properties)null, configType, false);
      result.addAll(pc, providers);
    } // next entry

    return result;
  } // getAllUnconfigured()

  @Override
  public AttributeSchema createSchemaForType(Class<?> configBeanType) {
    return BasicProviderConfiguration.buildSchema(configBeanType);
  } // createSchemaForType()

  /**
   * Adds every stored configuration without storing it again and without registering spawned
   * services. Duplicates and already-handled beans are skipped by addConfiguration. The elapsed
   * time is recorded even when loading fails.
   */
  @Override
  public void load() {
    long st = System.currentTimeMillis();
    try {
      final ConfigPersister p = this.getPersister();
      final List<ProviderConfiguration<?>> configs = p.loadAll();
      for (final ProviderConfiguration<?> config : configs) {
        this.addConfiguration(config, false, true, false);
      } // next pc
    } catch (IOException e) {
      throw new PlatformRuntimeException(e);
    } finally {
      TimeCheck.recordElapsed(this.getClass().getSimpleName(), ".load",
          (System.currentTimeMillis() - st));
    }
  } // load()

  /**
   * For each definition of each available provider, it creates a default only when no
   * configuration with the definition's name and type exists. A defaultConfig class is tried
   * first; otherwise the definition's proxy is used if it asks for a default configuration.
   * Defaults are added without being stored or registering spawned services.
   */
  @Override
  public void loadDefaults() {
    long st = System.currentTimeMillis();
    AvailableProviders ap = Environment.getInstance().getSystemProvider(AvailableProviders.class,
        true);
    if (null != ap) {
      for (final Provider<?> provider : ap.getProviders()) {
        for (final ConfiguredByDef def : provider.getConfiguredByTypes()) {
          Object obj = null;
          // get the default config if one is specified and none is currently registered
          final Class<?> defCfg = def.defaultConfig();
          if (null != defCfg) {
            final List<? extends ProviderConfiguration<?>> existing = this.getConfigurations(def.name(),
                def.value());
            // An empty match list or a null first element both count as no existing configuration.
            if (null == existing || existing.isEmpty() || null == existing.get(0)) {
              try {
                // Needs an accessible no-argument constructor. Runtime exceptions are rethrown and
                // checked ones are wrapped.
                obj = defCfg.newInstance();
                // A provider class is not itself the default. The object it produces, for the
                // definition's type and name, is used instead.
                if (obj instanceof ContextualProvider) {
                  final ContextualReferenceImpl dep = new ContextualReferenceImpl(def.value(),
                      null, def.name(), false, null, null);
                  obj = ((ContextualProvider<?>)obj).get(dep);
                } else if (obj instanceof javax.inject.Provider) {
                  obj = ((javax.inject.Provider<?>)obj).get();
                }
              } catch (Exception e) {
                throw (e instanceof RuntimeException ? (RuntimeException)e
                    : new PlatformRuntimeException(e));
              }
            }
          } // fi there's a default provided

          // if we didn't generate it from the config bean, see if we wanted a
          // configuration proxy
          if (null == obj && def.wantDefaultConfig()) {
            final List<? extends ProviderConfiguration<?>> existing = this.getConfigurations(def.name(),
                def.value());
            if (null == existing || existing.isEmpty() || null == existing.get(0)) {
              obj = def.getProxy();
            } // fi no existing configuration for same name
          }

          if (null != obj) {
            // The "-null" suffix matches the name computeName gives a configuration with no
            // instance id, for example "db-null" for a definition named "db". The system property
            // under that name decides whether the default is added.
            String name = def.name() + "-null";
            boolean enabled = SysProp.isSet(name, true);
            if (enabled) {
              // it might have overrides; use those before we resort to "raw" *defaultConfig*
              final Properties toOverride = null == this.propertyOverrides ? null
                  : this.propertyOverrides.override(def.name() + "-null", new Properties());
              if (null != toOverride && !toOverride.isEmpty()) {
                // The overridden configuration is not validated here. addConfiguration validates
                // it as it is added.
                BasicProviderConfiguration<?> pc = (BasicProviderConfiguration<?>)BasicProviderConfiguration
                    .createOverrides(def.name(), null, toOverride, obj, def.value());
                LAZY.LOG.addingDefaultConfiguration(pc);
                this.addConfiguration(pc, false, true, false);
              } // fi
              else {
                // Validation may reject the default by returning null, and a configuration it
                // returns is used directly.
                obj = BasicProvider.validate(def, obj, this.probHandler);
                if (null != obj) {
                  BasicProviderConfiguration<?> pc;
                  if (obj instanceof BasicProviderConfiguration) {
                    pc = (BasicProviderConfiguration<?>)obj;
                  } else {
                    pc = (BasicProviderConfiguration<?>)BasicProviderConfiguration.create(def.name(),
                        null, obj);
                  }
                  LAZY.LOG.addingDefaultConfiguration(pc);
                  this.addConfiguration(pc, false, true, false);
                }
              } // fi no overrides to worry about
            }
          } // fi obj exists
        } // for each def implemented
      } // next provider
    } // fi

    TimeCheck.recordElapsed(this.getClass().getSimpleName(), ".loadDefaults",
        (System.currentTimeMillis() - st));
  } // loadDefaults()

  /**
   * No-op. Storage happens immediately in add, update and remove.
   */
  @Override
  public void flush() {
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public synchronized void reset() {
    for (Object pc : this.beansToConfiguredServices.keySet()) {
      this.beansToConfiguredServices.putOne(pc, (ProviderServiceInstance)null);
    }
    this.beansToProviderConfigurations.clear();
    this.persister = null;
    this.resolver = null;
    listeners.clear();
    interceptors = null;
  } // reset()

  @Override
  public boolean isReadOnly() {
    // Read-only state is that of the bean-to-services map only. The configuration map and the
    // listener set are not covered by it.
    return this.beansToConfiguredServices.isReadOnly();
  } // isReadOnly()

  @Override
  public void setReadOnly() {
    this.beansToConfiguredServices.setReadOnly();
  } // setReadOnly()

}
