/*
 * Derives descriptive metadata for providers and configuration beans by reflection, and turns
 * configuration beans into property maps and ProviderConfiguration objects. toProvider combines
 * the results of nameOf, descriptionOf, versionOf, configuredBy, contractClassesOf and
 * providerContractCapabilitiesOf into one BasicProvider. Most lookups first ask the object itself,
 * through the Provider interface or a reflectively called public no-argument getter, and fall back
 * to annotations on its class when that yields nothing. Method-level annotation lookups use
 * ClassVisitorBuilder to walk the declaring class together with its superclasses and interfaces.
 * The inherited env field is the shared state, and getInstance copies it onto the helper it hands
 * out.
 */
package com.priraro.config.common;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.Utils;
import com.priraro.common.api.Description;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SecuritySensitive;
import com.priraro.common.api.Version;
import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.ConfigValidator;
import com.priraro.config.api.Configuration;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.config.api.ModuleBasedConfiguration;
import com.priraro.config.spi.ConfiguredByDef;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.Provider;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.converters.api.StringConverterManager;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.DefaultValue;
import com.priraro.inject.ServiceRank;
import com.priraro.reflection.visitor.ClassMethodVisitor;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;
import com.priraro.spi.PlatformProvider;
import com.priraro.sysprop.SysProp;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 *  Singleton that contains helper methods for managing providers.
 */
@Singleton
@ServiceRank(4)
public class ProviderHelper extends NanoProviderHelper {

    public static ProviderHelper getInstance() {
        // Starts from the base helper's singleton. A ProviderHelper is only fetched when that
        // singleton is not already one.
        PicoProviderHelper helper = PicoProviderHelper.getInstance();
        if (!ProviderHelper.class.isInstance(helper)) {
            // The replacement comes from the base helper's environment as a system provider.
            ProviderHelper newHelper = (ProviderHelper) helper.env.getSystemProvider(ProviderHelper.class, true);
            // Copying env makes the returned helper resolve providers through the same environment
            // as the helper it replaces.
            newHelper.env = helper.env;
            helper = (PicoProviderHelper) newHelper;
        }
        return (ProviderHelper) helper;
    }

    public ProviderHelper() {
    }


    @Override
    public List<Class<?>> getAvailableProviderTypes() {
        // Entries are added in place to the list from the superclass, so that list must be
        // mutable.
        List<Class<?>> result = super.getAvailableProviderTypes();
        // Classes registered under the Provider contract name are appended after the superclass's
        // entries.
        result.addAll(env.serviceClassLoader(null, Provider.class.getName()));
        return result;
    }

    //
    //-----------------------------------------------------------------------
    // Provider methods.
    //-----------------------------------------------------------------------
    //

    public Provider<?> toProvider(Object o) {
        // A Class that implements Provider is instantiated through its no-argument constructor, so
        // instance getters such as getDescription and getVersion can be read. If that fails, only
        // a log message is written and o stays the Class, so the later lookups fall back to its
        // annotations.
        if (Class.class.isInstance(o) && Provider.class.isAssignableFrom(Class.class.cast(o))) {
            try {
                o = ((Class<?>) Class.class.cast(o)).newInstance();
            } catch (Exception e) {
                PlatformLogMessages.get(LogMessages.class).providerCannotBeFullIntrospected(o);
            }
        }
        String name = nameOf(o);
        String description = descriptionOf(o);
        String version = versionOf(o);
        Set<ConfiguredByDef> configuredByTypes = configuredBy(o);
        Set<Class<?>> contracts = contractClassesOf(o);
        // For a Class argument its own name is used, not "java.lang.Class".
        String className = Class.class.isInstance(o) ? ((Class<?>) o).getName() : o.getClass().getName();
        Map<Class<?>, Set<Class<?>>> capabilities = providerContractCapabilitiesOf(o);
        return (Provider<?>)new BasicProvider<>()
                .name(name)
                .description(description)
                .version(version)
                .configuredByTypes(configuredByTypes)
                .implementationClassName(className)
                .providerContractCapabilities(capabilities)
                .contractsOf(contracts)
                ;
    }

    /**
     * All contract discovery is delegated to ContractsHandler.
     */
    public Set<Class<?>> contractClassesOf(Object o) {
        return ContractsHandler.contractClassesOf(o);
    }

    public <T extends Annotation> Set<Class<?>> classInterfacesOfHavingAnnotation(Object o, final Class<T> annoType) {
        // A LinkedHashSet keeps the visit order, which firstClassInterfaceOfHavingAnnotation
        // relies on when it takes the first element.
        final Set<Class<?>> contracts = new LinkedHashSet<>();
        // An instance is replaced by its runtime class, and a null argument yields an empty set
        // without visiting anything.
        if (!(o instanceof Class<?>)) {
            if (null == o) {
                return Collections.emptySet();
            }
            o = o.getClass();
        }
        ClassVisitorBuilder<Object> builder = new ClassVisitorBuilder<Object>();
        ClassVisitor<?> visitor = builder
        .visitor(new ClassVisitor<Object>() {
            @Override
            public boolean visit(Object ctx, Class<?> clazz) {
                // A null annoType collects every interface visited, not only annotated ones.
                if (null == annoType) {
                    if(clazz.isInterface()) {
                        contracts.add(clazz);
                    }
                } else {
                    if(clazz.isInterface()) {
                        Object anno = clazz.getAnnotation(annoType);
                        if( null != anno ) {
                            contracts.add(clazz);
                        }
                    }
                }
                return true;
            }
        })
        .interfaces(true)
        .build();
        // The context is null because results are captured in the enclosing contracts set.
        visitor.visit(null, (Class<?>) o);
        return contracts;
    }

    public <T extends Annotation> Class<?> firstClassInterfaceOfHavingAnnotation(Object o, final Class<T> annoType) {
        Set<Class<?>> result = classInterfacesOfHavingAnnotation(o, annoType);
        // Returns null, not an exception, when no interface qualifies.
        return result.isEmpty() ? null : result.iterator().next();
    }

    public String configBeanNameOf(Class<?> configByServiceType, Object configBean, Class<?> configBeanType) {
        // Name resolution order: a non-blank ConfiguredBy.name on the service type, then the
        // simple name of the bean, then that of the bean type, then the first alias of the bean,
        // then of the bean type, then the name of the first interface of the bean type annotated
        // with ConfigBean, and finally the bean type's fully qualified class name.
        if (null != configByServiceType) {
            ConfiguredBy cb = configByServiceType.getAnnotation(ConfiguredBy.class);
            if( null != cb ) {
                String name = cb.name();
                if( null != name && !name.trim().isEmpty() ) {
                    return name;
                }
            }
            // When configBeanType is not given, the service type is expected to carry
            // ConfiguredBy, whose value supplies the bean type.
            if (null == configBeanType) {
                configBeanType = cb.value();
            }
        } else {
            if (null == configBeanType) {
                // With neither a service type nor a bean type there is nothing to derive a name
                // from.
                throw new IllegalArgumentException();
            }
        }

        // Check for a simple name on the config bean
        String name;

        if (null != configBean) {
            name = simpleNameOf(configBean);
            if (null != name) return name;
        }

        // Check for a simple name on the config bean type
        name = simpleNameOf(configBeanType);
        if (null != name) return name;

        List<String> aliases = aliasNamesOf(configBean);
        if (null != aliases && aliases.size() > 0) {
            name = aliases.get(0);
            return name;
        }

        aliases = aliasNamesOf(configBeanType);
        if (null != aliases && aliases.size() > 0) {
            name = aliases.get(0);
            return name;
        }

        // This step and the final class-name step produce dotted names. For example, a bean type
        // com.acme.DbConfig with no simple name, aliases or ConfigBean interface resolves to
        // "com.acme.DbConfig", which configuredBy then turns into a null default name.
        Class<?> configByClass = firstClassInterfaceOfHavingAnnotation(configBeanType, ConfigBean.class);
        if (null != configByClass) {
            name = configByClass.getName();
            return name;
        }

        // last ditch effort: use the name of the class.
        name = configBeanType.getName();
        return name;
    }

    /**
     * Bean aliases win over type aliases. Unlike configBeanNameOf, the whole list is returned, and
     * null rather than an empty list when neither has any.
     */
    public List<String> configBeanAliasNamesOf(Object configBean, Class<?> configBeanType) {
        List<String> aliases = aliasNamesOf(configBean);
        if (null != aliases && aliases.size() > 0) {
            return aliases;
        }
        aliases = aliasNamesOf(configBeanType);
        if (null != aliases && aliases.size() > 0) {
            return aliases;
        }
        return null;
    }

    public boolean isSecuritySensitive(Object o) {
        // For an annotation array, only the presence of SecuritySensitive in it counts. If it is
        // absent, o becomes Annotation[].class below, which carries no such annotation, so the
        // result is false. The argument must not be null, because getClass is called on it.
        if( o.getClass() == Annotation[].class ) {
            SecuritySensitive ss = getAnnotation(SecuritySensitive.class, (Annotation[])o);
            if( null != ss ) {
                return true;
            }
        }

        // An instance is judged by the annotation on its runtime class, while a Class, Method or
        // Field is checked directly.
        if( !AnnotatedElement.class.isInstance(o) ) {
            o = o.getClass();
        }
        if( AnnotatedElement.class.isInstance(o) ) {
            AnnotatedElement type = AnnotatedElement.class.cast(o);
            SecuritySensitive ss = type.getAnnotation(SecuritySensitive.class);
            return null != ss;
        }
        return false;
    }

    public String defaultValueOf(Object o, String namespace) {
        // Default-value and system-property resolution are delegated to DefaultValueHandler.
        return DefaultValueHandler.defaultValueOf(o, namespace);
    }

    public <T> T defaultValueOf(Class<T> retType, Reference<StringConverterManager> scmRef, Object o, String namespace) {
        return DefaultValueHandler.defaultValueOf(retType, scmRef, o, namespace);
    }

    public String systemPropertyValueOf(Object o, String namespace) {
        return DefaultValueHandler.systemPropertyValueOf(o, namespace);
    }

    //
    //-----------------------------------------------------------------------
    // annotation handlers:
    //-----------------------------------------------------------------------
    //

    public Annotation getAnnotation(String annoTypeName, Annotation[] annos) {
        // Matching is by fully qualified type name, not Class identity, so an annotation whose
        // Class object differs but has the same name still matches. Returns the first match, or
        // null for a null array or no match.
        if (annos != null) {
            for (Annotation an : annos) {
                if (an.annotationType().getName().equals(annoTypeName)) {
                    return an;
                }
            }
        }
        return null;
    }

    /**
     * Locates all annotations applicable to the argument method, including all annotations on this method as well as those
     * declared as being supported by this method's superclasses and interfaces.
     */
    public Set<Annotation> getAnnotations(Method m) {
        // Equal annotations found on several declarations collapse into one entry of the HashSet,
        // and no order is kept.
        final ClassVisitorBuilder<Set<Annotation>> builder = new ClassVisitorBuilder<Set<Annotation>>();
        builder
        .visitor(new ClassMethodVisitor<Set<Annotation>>() {
            @Override
            public void visit(Set<Annotation> ctx, Method m) {
                Annotation[] an = m.getAnnotations();
                ctx.addAll(Arrays.asList(an));
            }
        })
        .superclasses(true)
        .interfaces(true)
        .methodIterable(m)
        ;
        HashSet<Annotation> ctx = new HashSet<Annotation>();
        ClassVisitor<Set<Annotation>> visitor = builder.build();
        // The walk starts at the declaring class, so annotations on overrides in subclasses of
        // that class are not visited.
        visitor.visit(ctx, (Class<?>) m.getDeclaringClass());
        return ctx;
    }

    public Annotation[][] getParameterAnnotations(Method m) {
        // The first visited method's parameter annotations are kept, unless they contain no
        // annotation at all, in which case a later visited method's array replaces them. For
        // example, an override with unannotated parameters gives way to an interface method whose
        // parameter has @Named. Returns null if no method is visited.
        ClassVisitorBuilder<SimpleReferenceWriteable<Annotation[][]>> builder = new ClassVisitorBuilder<SimpleReferenceWriteable<Annotation[][]>>();
        builder
        .visitor(new ClassMethodVisitor<SimpleReferenceWriteable<Annotation[][]>>() {
            @Override
            public void visit(SimpleReferenceWriteable<Annotation[][]> ctx, Method m) {
                if (null == ctx.get()) {
                    Annotation[][] an = m.getParameterAnnotations();
                    ctx.set(an);
                } else if (0 == length((Annotation[][])ctx.get()) ) {
                    Annotation[][] an = m.getParameterAnnotations();
                    ctx.set(an);
                }
            }
            // Totals the annotations across all parameters, so 0 means no parameter is annotated
            // anywhere.
            int length(Annotation[][] paramAnnotations) {
                int len = 0;
                for(Annotation[] annos : paramAnnotations) {
                    len += annos.length;
                }
                return len;
            }
        })
        .superclasses(true)
        .interfaces(true)
        .methodIterable(m)
        ;
        SimpleReferenceWriteable<Annotation[][]> ctx = new SimpleReferenceWriteable<Annotation[][]>();
        ClassVisitor<SimpleReferenceWriteable<Annotation[][]>> visitor = builder.build();
        visitor.visit(ctx, (Class<?>) m.getDeclaringClass());
        return ctx.get();
    }

    /**
     * Locates annotation declared for this method, however the annotation was declared, on this method or one of
     * its superclasses or an interface method that this methods overrides.
     */
    public <T extends Annotation> T getMethodAnnotation(final Class<T> annotationType, Method m) {
        // The first visited method that carries annotationType wins. Setting null when a method
        // lacks it keeps the reference empty, so the search continues on later methods.
        ClassVisitorBuilder<SimpleReferenceWriteable<T>> builder = new ClassVisitorBuilder<SimpleReferenceWriteable<T>>();
        builder
        .visitor(new ClassMethodVisitor<SimpleReferenceWriteable<T>>() {
            @Override
            public void visit(SimpleReferenceWriteable<T> ctx, Method m) {
                if (null == ctx.get()) {
                    T t = m.getAnnotation(annotationType);
                    ctx.set(t);
                }
            }
        })
        .superclasses(true)
        .interfaces(true)
        .methodIterable(m)
        ;
        SimpleReferenceWriteable<T> ctx = new SimpleReferenceWriteable<T>();
        ClassVisitor<SimpleReferenceWriteable<T>> visitor = builder.build();
        visitor.visit(ctx, (Class<?>) m.getDeclaringClass());
        return ctx.get();
    }

    @Override
    public String descriptionOf(Object o) {
        // An annotation array is answered from its Description annotation. If that is absent, o
        // falls through to Annotation[].class, whose lookup gives null.
        if( o.getClass() == Annotation[].class ) {
            Description desc = getAnnotation(Description.class, (Annotation[])o);
            if( null != desc ) {
                return desc.value();
            }
        }

        // Instances are asked first, through Provider or a public no-argument getDescription found
        // by reflection. A missing method, a failing call, or a non-String result (a
        // ClassCastException) is swallowed, leaving desc null so the Description annotation on the
        // runtime class decides.
        if( !AnnotatedElement.class.isInstance(o) ) {
            String desc = null;
            if( Provider.class.isInstance(o) ) {
                desc = ((Provider<?>)Provider.class.cast(o)).getDescription();
            } else {
                // Try to get via introspection
                try {
                    Method getVal = ((Class<?>) o.getClass()).getMethod("getDescription", (Class<?>[]) null);
                    if( null != getVal ) {
                        desc = (String)getVal.invoke(o, (Object[]) null);
                    }
                } catch(Exception e) {
                }
            }
            if( null != desc ) {
                return desc;
            }
            o = o.getClass();
        }
        if( AnnotatedElement.class.isInstance(o) ) {
            AnnotatedElement type = AnnotatedElement.class.cast(o);
            Description desc = type.getAnnotation(Description.class);
            return null == desc ? null : desc.value();
        }
        return null;
    }

    /**
     * Follows the same order as descriptionOf, with PlatformProvider added as a source and no
     * annotation-array case. An instance whose getters give null is answered from the Version
     * annotation on its class.
     */
    public String versionOf(Object o) {

        if( !AnnotatedElement.class.isInstance(o) ) {
            String ver = null;
            if( Provider.class.isInstance(o) ) {
                ver = ((Provider<?>)Provider.class.cast(o)).getVersion();
            } else if( PlatformProvider.class.isInstance(o) ) {
                ver = PlatformProvider.class.cast(o).getVersion();
            } else {
                // Try to get via introspection
                try {
                    Method getVal = ((Class<?>) o.getClass()).getMethod("getVersion", (Class<?>[]) null);
                    if( null != getVal ) {
                        ver = (String)getVal.invoke(o, (Object[]) null);
                    }
                } catch(Exception e) {
                }
            }
            if( null != ver ) {
                return ver;
            }
            o = o.getClass();
        }
        if( AnnotatedElement.class.isInstance(o) ) {
            AnnotatedElement type = AnnotatedElement.class.cast(o);
            Version ver = type.getAnnotation(Version.class);
            return null == ver ? null : ver.value();
        }
        return null;
    }

    public String moduleNameOf(Object o) {
        // Only ModuleBasedConfiguration instances report a module; a null argument also gives
        // null.
        if( ModuleBasedConfiguration.class.isInstance(o) ) {
            return ModuleBasedConfiguration.class.cast(o).getModuleName();
        }
        return null; // null => not assigned to a particular module.
    }

    public boolean isEnabled(Object o, boolean defVal) {
        // defVal is returned for anything else, including null, since isInstance(null) is false.
        if( EnableableConfiguration.class.isInstance(o) ) {
            return EnableableConfiguration.class.cast(o).isEnabled();
        }
        return defVal;
    }

    public Set<ConfiguredByDef> configuredBy(Object o) {
        Set<ConfiguredByDef> configByTypes = null;
        // An instance may supply its own definitions through getConfiguredByTypes, but only when
        // that method's declared return type is exactly Set. A subtype such as HashSet, or a null
        // result, falls back to the class annotation.
        if( !AnnotatedElement.class.isInstance(o) ) {
            // Check if get via introspection
            try {
                Method getVal = ((Class<?>) o.getClass()).getMethod("getConfiguredByTypes", (Class<?>[]) null);
                if( null != getVal && Set.class == getVal.getReturnType() ) {
                    configByTypes = (Set<ConfiguredByDef>)getVal.invoke(o, (Object[]) null);
                    if( null != configByTypes ) {
                        return configByTypes;
                    }
                }
            } catch(Exception e) {
            }
            o = o.getClass();
        }

        if( (o instanceof Class<?>) ) {
            final Class<?> type = (Class<?>) o;
            ConfiguredBy cb = type.getAnnotation(ConfiguredBy.class);
            // A class without ConfiguredBy gets an empty set. A Method or Field argument reaches
            // the final return and gets null instead.
            if( null==cb ) {
                return Collections.emptySet();
            }

            Class<?> cbDefault = cb.defaultConfig();
            boolean wantDefaultConfig = cb.wantDefaultConfig();
            Class<? extends ConfigValidator<?>> cbValidator = cb.validator();
            Class<?> cbVal = cb.value();
            // No bean instance is passed, so the name comes from the annotation, the bean type,
            // its aliases or its class name, in configBeanNameOf's order.
            String name = configBeanNameOf(type, null, cbVal);
            // A dotted result means no explicit short name was found, so the default name (null)
            // is used. For example, "db" is kept and "com.acme.DbConfig" becomes null.
            if (null != name && name.contains(".")) {
                name = null; // default name
            }
            return Collections.singleton((ConfiguredByDef)new BasicConfiguredByDef(cbVal, name, cbDefault, wantDefaultConfig, cbValidator));
        }
        return null;
    }

    public MVMap<String,String> requiredFields(Class<?> configType) {
        // A fresh map is filled on each call by the required-name visitor from
        // ConfigAttributeHandler.
        MVMap<String,String> required = new MVMap<String,String>();
        ConfigAttributeHandler.requiredNameCollectorVisitor().visit(required, configType);
        return required;
    }

    public Set<Class<?>> apiInterfacesOf(Object o) {
        // Class and other AnnotatedElement arguments skip the getter and go straight to the
        // contract capabilities. Any reflection failure is swallowed the same way.
        if( !AnnotatedElement.class.isInstance(o) ) {
            // Try to get via introspection
            try {
                Method getVal = ((Class<?>) o.getClass()).getMethod("getApiInterfaces", (Class<?>[]) null);
                if( null != getVal ) {
                    Set<Class<?>> apiInterfaces = (Set<Class<?>>)getVal.invoke(o, (Object[]) null);
                    if( null != apiInterfaces ) {
                        return apiInterfaces;
                    }
                }
            } catch(Exception e) {
            }
        }
        // Otherwise,
        // A bean's interfaces are really the contract capabilities
        return providerContractCapabilitiesOf(o).keySet();
    }

    public <T> ProviderConfiguration<T> toProviderConfiguration(final String name, final Properties props, final Class<T> configType) {
        // ConfiguredProviders is looked up from Environment.getInstance() on every call, not from
        // this helper's env field.
        ConfiguredProviders cfgProviders = Environment.getInstance().getSystemProvider(ConfiguredProviders.class, true);
        return cfgProviders.createProviderConfiguration(name, null, props, configType);
    }

    public <T> ProviderConfiguration<T> toProviderConfiguration(final Configuration config, final Class<T> configBeanType) {
        ConfiguredProviders cfgProviders = Environment.getInstance().getSystemProvider(ConfiguredProviders.class, true);
        return cfgProviders.createProviderConfiguration(config, configBeanType);
    }

    public <T> ProviderConfiguration<T> toProviderConfiguration(final String name, final Object configBean, final Class<T> configBeanType) {
        // Configuration beans are routed to the Configuration overload. Any other object is passed
        // through an unchecked cast, so a type mismatch shows up only when the bean is used as T.
        if ( Configuration.class.isInstance(configBean) ) {
            Configuration config = Configuration.class.cast(configBean);
            return toProviderConfiguration(config, configBeanType);
        }
        ConfiguredProviders cfgProviders = Environment.getInstance().getSystemProvider(ConfiguredProviders.class, true);
        return cfgProviders.createProviderConfiguration(name, null, (T) configBean, configBeanType);
    }

    protected Properties toProperties(Map<String, Object> beanMap) {
        // Properties rejects null keys and values, so a beanMap containing either makes putAll
        // throw NullPointerException.
        Properties props = new Properties();
        props.putAll(beanMap);
        return props;
    }

    public <T> ProviderConfiguration<T> toProviderConfiguration(T configBean) {
        String name = nameOf(configBean);
        // An empty name is normalized to null, so it is treated the same as no name.
        name = null != name && name.isEmpty() ? null : name;
        return BasicProviderConfiguration.<T>create(name, null, configBean);
    }

    /**
        Recursively gather property names and getters with return-values.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toBeanMap(Object configBean, boolean collectNullVals) {
        // A Map input is returned as the same object, not a copy. A Properties input has its
        // entries copied with keys converted by toString. A Class input is rejected. A null input
        // yields an empty map.
        if( Map.class.isInstance(configBean) ) {
            return (Map<String, Object>)Map.class.cast(configBean);
        }
        Map<String, Object> props = new HashMap<>();
        if( Properties.class.isInstance(configBean) ) {
            for( Map.Entry<Object, Object> entry : Properties.class.cast(configBean).entrySet() ) {
                props.put(entry.getKey().toString(), entry.getValue());
            }
        } else if( Class.class.isInstance(configBean) ) {
            throw new IllegalArgumentException();
        }

        // Proxy-based ProviderConfigurations are read from their underlying configuration
        // attributes and returned without the getter scan. Null attributes yield an empty map.
        if( null != configBean && Proxy.isProxyClass(configBean.getClass()) && ProviderConfiguration.class.isInstance(configBean) ) {
            // A proxy generated at runtime by introspecting a ProviderConfiguration,
            // Ensure we get the config attributes from the underlying BasicConfiguration,
            // since we cannot introspect the proxy.
            ProviderConfiguration<?> type = (ProviderConfiguration<?>)configBean;
            Map<String, Object> attributes = type.getConfiguration().getAttributes();
            if( attributes != null) {
                for(@SuppressWarnings("rawtypes") Iterator iterator = attributes.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iterator.next();
                    props.put(entry.getKey(), entry.getValue() );
                }
            }
            return props;
        }

        if( null != configBean ) {
            // Getter values are collected from the runtime class, its interfaces and its
            // superclasses.
            collect(props, configBean, configBean.getClass(), collectNullVals);
        }
        return props;
    }

    protected void collect(Map<String, Object> props, Object configBean, Class<?> c, boolean collectNullVals) {
        // Recursion stops at null and at Object. The order is this class's declared methods, then
        // each of its interfaces recursively, then its superclass. A later visit overwrites an
        // earlier entry of the same name.
        if( null != c && Object.class != c ) {
            Method[] methods = c.getDeclaredMethods();
            for(Method m : methods) {
                // On classes only public methods count, while interface methods are always public
                // and are all scanned.
                if( !c.isInterface() ) {
                    if( !Modifier.isPublic(m.getModifiers()) ) {
                        continue;
                    }
                }
                // Only no-argument methods whose names NamedHandler maps to a bean attribute name
                // are invoked.
                if( m.getParameterTypes().length == 0 ) {
                    String name = NamedHandler.getBeanAttributeName(m.getName(), true);
                    if( null != name ) {
                        try {
                            // Without this, public methods declared in a non-public class or
                            // interface could not be invoked reflectively from here.
                            m.setAccessible(true);
                            Object val = m.invoke(configBean, (Object[]) null);
                            // With collectNullVals false, null-returning getters are left out, so
                            // an attribute is absent rather than mapped to null.
                            if( collectNullVals || null != val ) {
                                DefaultValue defVal = m.getAnnotation(DefaultValue.class);
                                // Placeholder expansion depends on the annotation on the
                                // particular declaration being visited. For example, a class
                                // getter without DefaultValue first stores the raw "${HOME}", and
                                // an interface declaration with a non-literal DefaultValue later
                                // overwrites it with the expanded text.
                                if( null != defVal && !defVal.valueIsLiteral() ) {
                                    val = performSysEnvPropReplacements(val);
                                }
                                props.put(name, val);
                            }
                        } catch(Exception  e) {
                            // Any getter failure aborts the whole map, not just that attribute.
                            throw new PlatformRuntimeException(e);
                        }
                    }
                }
            }
            for( Class<?> iface : c.getInterfaces() ) {
                collect(props, configBean, iface, collectNullVals);
            }
            collect(props, configBean, c.getSuperclass(), collectNullVals);
        }
    }

    protected String performSysEnvPropReplacements(Object val) {
        // Any non-null value is converted to its String form, so a number comes back as a String
        // even when it has no placeholders.
        if (null == val) {
            return null;
        }
        String sval = String.valueOf(val);
        // Each "${key}" token is replaced by its SysProp lookup, and String.replace changes every
        // occurrence of that token at once. For example, with a = "/h", "${a}/x" becomes "/h/x".
        // An unterminated "${" stops the scan and leaves the rest unchanged.
        int pos = sval.indexOf("${");
        while( pos >= 0 ) {
            int epos = sval.indexOf("}", pos);
            if( epos < 0 ) {
                break;
            }
            String lkey = sval.substring(pos, epos+1);
            String key = lkey.substring(2, lkey.length()-1);
            String value = SysProp.get(key, "");
            if( null == value ) {
                value = System.getenv(key);
            }
            sval = sval.replace(lkey, value);
            // The search resumes at the start of the substituted text, so a value that itself
            // contains "${...}" is expanded again.
            pos = sval.indexOf("${", pos);
        }
        return sval;
    }

    @Override
    public void assertIsProviderConfiguration(Class<?> rawContractNeeded) {
        // Skip type check for any contracts that are a ProviderConfiguration
        if( !ProviderConfiguration.class.isAssignableFrom(rawContractNeeded) ) {
            super.assertIsProviderConfiguration(rawContractNeeded);
        }
    }

    @Override
    public boolean isProviderConfiguration(Reference<Object> ref, Class<?> rawContractNeeded) {
        // The result is true only when the reference's declared type is a ProviderConfiguration
        // whose config types include rawContractNeeded exactly. A subtype or supertype of a listed
        // type does not match.
        boolean ok = false;
        if( ProviderConfiguration.class.isAssignableFrom(ref.getType()) ) {
            Set<Class> beanTypes = ((ProviderConfiguration<?>)ProviderConfiguration.class.cast(ref.get())).getConfigTypes();
            // Ok if contract reqd is defined in the ProviderConfiguration contract-types
            ok = beanTypes.contains(rawContractNeeded);
        }
        return ok;
    }

    public String propertyNameOf(Method m) {
        // An explicit @Named value wins; otherwise Utils derives the property from the method
        // name.
        Named named = m.getAnnotation(Named.class);
        if( null != named ) {
            return named.value();
        }
        return Utils.getPropertyFromMethodName(m.getName());
    }
}
