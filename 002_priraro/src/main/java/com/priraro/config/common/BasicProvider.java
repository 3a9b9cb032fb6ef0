package com.priraro.config.common;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Validatable;
import com.priraro.config.api.ConfigValidator;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.ConfigurationProblemHandler;
import com.priraro.config.spi.ConfiguredByDef;
import com.priraro.config.spi.Provider;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.sysprop.SysProp;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A provider whose metadata is kept in an attribute map and which creates
 * components of its implementation class from their configuration.
 *
 * @param <T> the type of the component.
 */
public class BasicProvider<T> implements Provider<T>, ReadOnlyTarget, Validatable {
    /**
     * Property name read once, when the class loads, to set ABORT_IF_INVALID_CONFIG; changing the
     * property afterwards does not update the field.
     */
    public static final String TAG_ABORT_IF_INVALID_CONFIG = "abortIfInvalidConfig";

    /**
     * Holder class, so the log messages are fetched on first use rather than when BasicProvider
     * loads.
     */
    public static class LAZY {public static final LogMessages log = PlatformLogMessages.get(LogMessages.class);}
    public static boolean ABORT_IF_INVALID_CONFIG = SysProp.isSet(TAG_ABORT_IF_INVALID_CONFIG, true);

    /**
     * This will be true if a configuration failed validation without aborting.
     */
    public static boolean isInFailedState = false;

    /**
     * All metadata is kept in this map under fixed keys: name, desc, impl, contracts, caps,
     * configTypes, configBy, ver and classLoader. setReadOnly freezes it.
     */
    protected final MVMap<String, Object> attributes = new MVMap<>();

    @Override
    public String toString() {
        return "provider-" + getName() + "-" + getConfiguredByTypes();
    }

    @Override
    public String getName() {
        return (String) attributes.getFirstValue("name");
    }

    /**
     * Set the name of this provider. No validation code.
     *
     * @param val the name of this provider.
     * @return this.
     */
    public BasicProvider<T> name(String val) {
        attributes.putOne("name", val);
        return this;
    }

    @Override
    public String getDescription() {
        return (String) attributes.getFirstValue("desc");
    }

    /**
     * Set the description of this provider.
     *
     * @param val the description of this provider or module source.
     * @return this.
     */
    public BasicProvider<T> description(String val) {
        attributes.putOne("desc", val);
        return this;
    }

    /**
     * The fully qualified name of the provider's implementation.
     *
     * @return The fully qualified java name of the provider's implementation.
     */
    public String getImplementationClassName() {
        return (String) attributes.getFirstValue("impl");
    }

    /**
     * Set the implementation class name.
     *
     * @param val the implementation class name.
     * @return this.
     */
    public BasicProvider implementationClassName(String val) {
        attributes.putOne("impl", val);
        return this;
    }

    @Override
    public Set<Class<?>> getApiInterfaces() {
        // API interfaces are the keys of the capability map, so the result is empty when caps is
        // unset.
        return getProviderContractCapabilities().keySet();
    }

    @Override
    public Set<Class<?>> getContractsOf() {
        Set<Class<?>> contracts = (Set) attributes.getFirstValue("contracts");
        // Unset yields an empty set; otherwise callers get a read-only view.
        return null == contracts ? Collections.emptySet() : Collections.unmodifiableSet(contracts);
    }

    /**
     * For implementation classes that
     * operate on more than one API.
     */
    public BasicProvider<?> contractsOf(Set<Class<?>> contracts) {
        attributes.putOne("contracts", contracts);
        return this;
    }

    @Override
    public Map<Class<?>, Set<Class<?>>> getProviderContractCapabilities() {
        Map<Class<?>, Set<Class<?>>> map = (Map) attributes.getFirstValue("caps");
        return null == map ? Collections.emptyMap() : Collections.unmodifiableMap(map);
    }

    /**
     * The capabilities that this provider can serve.
     *
     * @param val capabilities processed by this provider type
     * @return this
     */
    public BasicProvider<T> providerContractCapabilities(Map<Class<?>, Set<Class<?>>> val) {
        attributes.putOne("caps", val);
        return this;
    }

    @Override
    public Set<Class<?>> getConfigTypes() {
        // A fresh set on each call, so duplicate config types collapse and changes to the result
        // do not reach this provider.
        return new HashSet<>((List) attributes.get("configTypes"));
    }

    /**
     * Set the {@link ConfigBean} style config
     * types that this type uses for configuration.
     *
     * @param configTypes the config types
     * @return this
     */
    public BasicProvider<T> configTypes(Set<Class> configTypes) {
        attributes.putCollection("configTypes", configTypes);
        return this;
    }

    /**
     * Add a {@link ConfigBean} style config
     * type that this type uses for configuration.
     *
     * @param configType the config type
     * @return this
     */
    public BasicProvider<T> configType(Class<?> configType) {
        attributes.add("configTypes", configType);
        return this;
    }

    @Override
    public String getVersion() {
        return (String) attributes.getFirstValue("ver");
    }

    /**
     * Set the version of the implementation of this provider.
     *
     * @param version the new version
     * @return this
     */
    public BasicProvider<T> version(String version) {
        attributes.putOne("ver", version);
        return this;
    }

    @Override
    public Set<ConfiguredByDef> getConfiguredByTypes() {
        // A fresh set on each call; defs that are equal appear once.
        Set<ConfiguredByDef> set = new HashSet<>((List) attributes.get("configBy"));
        return set;
    }

    /**
     * Add a {@link ConfiguredByDef} and its config type.
     *
     * @param cb the configured-by definition
     * @return this
     */
    public BasicProvider<T> configuredByType(ConfiguredByDef cb) {
        attributes.add("configBy", cb);
        // The def's bean type is also recorded as a config type, keeping configTypes in step with
        // configBy.
        configType(cb.value());
        return this;
    }

    /**
     * Set the {@link ConfiguredByDef}s and add their config types.
     *
     * @param cbs the configured-by definitions
     * @return this
     */
    public BasicProvider<T> configuredByTypes(Set<ConfiguredByDef> cbs) {
        attributes.putCollection("configBy", cbs);
        // Each def's bean type is also added as a config type.
        for (ConfiguredByDef cb : cbs) {
            configType(cb.value());
        }
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return attributes.isReadOnly();
    }

    @Override
    public void setReadOnly() {
        attributes.setReadOnly();
    }

    public BasicProvider<T> readOnly() {
        setReadOnly();
        return this;
    }

    ClassLoader getClassLoader() {
        // Loader stored under the classLoader key; used when callers pass none.
        return (ClassLoader) attributes.getFirstValue("classLoader");
    }

    /**
     * Load the implementation class by name.
     *
     * @param loader use this to make the class
     * @return the implementation type
     */
    @Override
    public Class<?> getImplementationClass(ClassLoader loader) {
        // Loader fallback order: the given loader, then the stored one, then the loader of this
        // class. Passing true initializes the class, so its static initializers run here.
        if (null == loader)
            loader = getClassLoader();
        Class<?> clazz = null;
        try {
            clazz = Class.forName(getImplementationClassName(), true,
                    null == loader ? getClass().getClassLoader() : loader);
            return clazz;

        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is wrapped as an unchecked PlatformRuntimeException.
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Make a component. If the configuration fails validation the component is not created.
     *
     * @param providerConfig the config used to instantiate the component
     * @param configByDef    the {@link ConfiguredBy} metadata used to access the providerConfig
     * @param loader         used to load the class
     * @return the component or null if it cannot be constructed.
     */
    @Override
    public T create(ProviderConfiguration<?> providerConfig, ConfiguredByDef configByDef, ClassLoader loader) {
        if (null == loader)
            loader = getClassLoader();
        Object config = providerConfig.getConfigBean();
        String className = getImplementationClassName();
        // A provider without an implementation name cannot create anything.
        if (null == className)
            throw new IllegalStateException();
        try {
            Class<?> clazz = getImplementationClass(loader);

            // An annotation on the implementation class overrides the def passed in.
            ConfiguredBy cBy = clazz.getAnnotation(ConfiguredBy.class);
            if (null != cBy) {
                List<String> aliases = ProviderHelper.getInstance().aliasNamesOf(clazz);
                configByDef = new BasicConfiguredByDef(cBy, aliases);
            }
            // Validation runs only when there is no default config. A null result means the config
            // was rejected without aborting, so no component is made.
            if (null == configByDef.defaultConfig()) {
                config = validate(configByDef, config, null);
                if (null == config)
                    return null;
            }
            //noinspection unchecked
            if (Provider.class.isAssignableFrom(clazz)) {
                // An implementation that is itself a Provider is instantiated and asked to create
                // the component with the same arguments.
                final Provider<?> provider = (Provider<?>) clazz.newInstance();
                return (T) provider.create(providerConfig, configByDef, loader);
            }
            //noinspection unchecked
            T o = null;
            try {
                // Constructor lookup order: one taking the config bean type, then one taking
                // ProviderConfiguration, then the public no-arg constructor, which is logged as
                // having no config to inject.
                Constructor<T> ctor = (Constructor<T>) clazz.getDeclaredConstructor(configByDef.value());
                // setAccessible lets non-public constructors be used.
                ctor.setAccessible(true);
                o = ctor.newInstance(config);
            } catch (NoSuchMethodException e) {
                try {
                    Constructor<T> ctor = (Constructor<T>) clazz.getDeclaredConstructor(ProviderConfiguration.class);
                    ctor.setAccessible(true);
                    o = ctor.newInstance(providerConfig);
                } catch (NoSuchMethodException e2) {
                    // getConstructor finds only public constructors; if none fits,
                    // NoSuchMethodException is wrapped below.
                    Constructor<T> ctor = (Constructor<T>) clazz.getConstructor((Class[]) null);
                    LAZY.log.noConfigInjectableCtor(configByDef, className);
                    o = ctor.newInstance((Object[]) null);
                }
            }
            return o;
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged; checked ones, such as reflection
            // failures, are wrapped.
            throw e;
        } catch (Exception e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Quick check to make sure this provider has an implementation class name.
     *
     * @return true if the implementation class name is set
     */
    @Override
    public boolean isValid() {
        return null != getImplementationClassName();
    }

    @Override
    public void assertIsValid() throws IllegalStateException {
        if (!isValid())
            throw new IllegalStateException();
    }

    /**
     * Asserts that this provider is valid.
     *
     * @return this
     */
    public BasicProvider<T> validate() {
        assertIsValid();
        return this;
    }

    /**
     * Handle validation of the configuration for a component.
     *
     * @param configByDef   Configuration coordinates used to get at the config object
     * @param obj           the to-be-validated config object
     * @param problemHandler if not null, then indicate that some problem occurred with the validation of the config object.
     *                       If the handler handles the problem, then {@link #ABORT_IF_INVALID_CONFIG} is ignored and
     *                       a {@code PlatformRuntimeException} is NOT thrown
     * @return null if the object is not valid. Otherwise the resulting config object
     */
    @SuppressWarnings("unchecked")
    public static Object validate(ConfiguredByDef configByDef, Object obj,
                                  ConfigurationProblemHandler problemHandler) {
        LAZY.log.validating(configByDef, obj);
        Object origConfig = obj;
        boolean problemHandled = false;
        // With a validator class, a new instance judges the bean and may fill the errors map.
        // Without one, the bean is checked for attributes missing from the value() type.
        Class<? extends ConfigValidator<?>> validatorClass = configByDef.validator();
        if (null != validatorClass) {
            try {
                // A new validator is made on every call, so it needs an accessible no-arg
                // constructor. Any exception from creating or running it becomes a
                // PlatformRuntimeException.
                @SuppressWarnings("rawtypes")
                ConfigValidator validator = validatorClass.newInstance();
                final SimpleReferenceWriteable<MVMap<String, String>> errorsRef =
                        new SimpleReferenceWriteable<>(new MVMap<String, String>());
                if (!validator.isValid(obj, errorsRef)) {
                    LAZY.log.failedValidation(obj, errorsRef.get());
                    if (null != problemHandler)
                        problemHandled = problemHandler.failedValidation(LAZY.log, obj, errorsRef.get(), null);
                    // The rejected bean is dropped here; origConfig keeps it for the exception
                    // message.
                    obj = null;
                }
            } catch (Exception e) {
                throw new PlatformRuntimeException(e);
            }
        } else {
            List<String> missingAttrs = ConfigAttributeHandler.missingAttributes(obj, configByDef.value()
            );

            if (!missingAttrs.isEmpty()) {
                LAZY.log.failedValidation(obj, missingAttrs);
                if (null != problemHandler) {
                    problemHandled = problemHandler.failedValidation(LAZY.log, obj, missingAttrs, null);
                }
                obj = null;
            }
        }

        // After a rejection, a handler returning true suppresses the abort. Otherwise the call
        // throws if ABORT_IF_INVALID_CONFIG is set; if not, the global failed flag is set and null
        // is returned. Nothing in this class clears that flag.
        if (null == obj) {
            if (!problemHandled && ABORT_IF_INVALID_CONFIG)
                throw new PlatformRuntimeException("failed validation: " + origConfig);
            else
                isInFailedState = true;
        }

        return obj;
    }
}
