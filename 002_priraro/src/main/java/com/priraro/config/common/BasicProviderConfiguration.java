/*
 * Backs a typed configuration interface with a string-keyed attribute store, so that calls on a
 * dynamic proxy of the interface are answered from the BasicConfiguration held here. Construction
 * first writes exemplar-bean values and supplied properties. applyDefaults then fills keys that
 * are still missing from the type's declared defaults, installs a Schema describing the type's
 * getters and by default makes the store read-only. Last, initConfigBeanProxy builds the proxy
 * with this object as its handler. Proxy calls reach invoke: @Callable and Object methods run on
 * this object, and any other zero-argument getter is resolved through extract, rawExtract and
 * convert, with each result cached by method name. The static factories finish with
 * gatherRequired, which either rejects a store that lacks a required attribute or reports which
 * required aliases are absent.
 */
package com.priraro.config.common;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeTypeBuilder;
import com.priraro.attributes.api.Data;
import com.priraro.attributes.common.CoreAttributeTypeBuilderFactory;
import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.Utils;
import com.priraro.common.api.Description;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.SecuritySensitive;
import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.Configuration;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.inject.DefaultValue;
import com.priraro.inject.Dynamic;
import com.priraro.inject.Optional;
import com.priraro.reflection.visitor.ClassMethodVisitor;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;
import com.priraro.sysprop.SysProp;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BasicProviderConfiguration<T> implements ProviderConfiguration<T>, InvocationHandler, ReadOnlyTarget, Serializable {
  public static final String TAG_DYNAMIC_CONFIG = "allow.adhoc.config";

  /**
   * Read once when the class is initialised, from the allow.adhoc.config system property; every
   * Schema starts with this as its dynamic flag, which lets getModuleName and isEnabled fall back
   * to raw attribute names.
   */
  private static final boolean DEFAULT_DYNAMIC = SysProp.isSet(TAG_DYNAMIC_CONFIG, true);
  /**
   * Attribute store that answers every getter; the Configuration-taking constructor shares the
   * caller's store instead of making a new one when given copy=false.
   */
  private BasicConfiguration config;
  private Class configBeanType;
  /**
   * Either the proxy built by initConfigBeanProxy or, when the exemplar already implements both
   * Configuration and ProviderConfiguration, that exemplar itself.
   */
  private T configBean;
  private String fileName;

  /**
   * Cache from method name to converted value, filled by extract; nothing in this class clears it,
   * so a value already read, defaults included, keeps being returned after the attribute changes,
   * while null results are looked up again each time.
   */
  private HashMap<Object, Object> vals = new HashMap<Object, Object>();

  public BasicProviderConfiguration() {
  }

  protected BasicProviderConfiguration(String name,
                                       List<String> aliases,
                                       Properties props,
                                       Class<?> configType,
                                       String instanceId) {
    // A null wantReadOnly is treated by applyDefaults the same as true, so this form always ends
    // read-only.
    this(name, aliases, props, configType, (Boolean)null, instanceId);
  }

  protected BasicProviderConfiguration(String name,
                                       List<String> aliases,
                                       Properties props,
                                       Class<?> configType,
                                       Boolean wantReadOnly,
                                       String instanceId) {
    this.configBeanType = configType;
    this.config = new BasicConfiguration(name, aliases);
    // Order matters: properties go in before applyDefaults, which only writes defaults for keys
    // not yet present, and the proxy is built last, over the finished store.
    if (null != props) {
      this.config.setAll(props);
    }
    // The instance id must be set before applyDefaults, which hands it to the default and override
    // collectors under the _instanceId key.
    this.config.setInstanceId(instanceId);
    applyDefaults(null, configType, wantReadOnly);
    initConfigBeanProxy(null, configType);
  }

  protected BasicProviderConfiguration(String name,
                                       List<String> aliases,
                                       Properties props,
                                       T configBean,
                                       Class<?> configType) {
    this.configBeanType = configType;
    this.config = new BasicConfiguration(name, aliases);
    // The bean's values are written before props, and defaults then fill only the names that
    // neither of them supplied.
    applyBeanVals(configBean);
    if (null != props) {
      this.config.setAll(props);
    }
    applyDefaults(null, configType);
    initConfigBeanProxy(configBean,
      configType);
  }

  protected BasicProviderConfiguration(String name,
                                       List<String> aliases,
                                       Map<String, Object> props,
                                       T configBean,
                                       Class<?> configType,
                                       boolean applyValidation) {
    this.configBeanType = configType;
    this.config = new BasicConfiguration(name, aliases);
    // With applyValidation false, the exemplar bean's values are not copied into the store, but
    // the bean is still passed on to initConfigBeanProxy.
    if (applyValidation) {
      applyBeanVals(configBean);
    }
    if (null != props) {
      this.config.setAll(props);
    }
    applyDefaults(null, configType);
    initConfigBeanProxy(configBean,
      configType);
  }

  protected BasicProviderConfiguration(Configuration cfg,
                                       T configBean,
                                       Class<?> configType,
                                       String fileName,
                                       boolean copy,
                                       String instanceId,
                                       boolean applyValidation) {
    this.configBeanType = configType;
    this.fileName = fileName;
    // With copy=false and a BasicConfiguration argument, the store is shared, so writes through
    // either object are seen by both; otherwise a new BasicConfiguration is built from cfg.
    if ((cfg instanceof BasicConfiguration) && !copy) {
      this.config = (BasicConfiguration)cfg;
    }
    else {
      this.config = new BasicConfiguration(cfg);
    }
    // Bean values are used only when cfg arrived with no attributes at all; a non-empty cfg is
    // kept as given, and applyDefaults fills its gaps.
    if (cfg.getAttributes().isEmpty()) {
      applyBeanVals(configBean);
    }
    applyDefaults(configBean, configType);
    initConfigBeanProxy(configBean,
      configType);
  }

  @Override
  public BasicProviderConfiguration<T> clone() {
    // Rebuilds through the Configuration constructor with copy=true, so the clone gets its own
    // BasicConfiguration and an empty value cache, while sharing the bean, bean type and file name
    // with this object.
    String instanceId = null == this.config ? null : this.config.getInstanceId();
    return new BasicProviderConfiguration<T>(this.config,
                                             configBean,
                                             this.configBeanType,
                                             this.fileName,
                                             true,
                                             instanceId,
                                             true);
  }

  @SuppressWarnings("unchecked")
  protected void initConfigBeanProxy(T exemplar, Class<?> configType) {
    Class<?>[] classes;
    // Without a config type, the proxy exposes only Configuration and ProviderConfiguration; with
    // one, the type is added so that its getters land in invoke.
    if (null == configType) {
      classes = new Class[]{Configuration.class, ProviderConfiguration.class};
    }
    else {
      // An exemplar that already implements both interfaces becomes the bean itself and no proxy
      // is made, so calls on that bean never pass through invoke.
      if (null != exemplar &&
          Configuration.class.isInstance(exemplar) &&
          ProviderConfiguration.class.isInstance(exemplar)) {
        this.configBean = exemplar;
        return;
      }
      classes = new Class[]{Configuration.class, ProviderConfiguration.class, configType};
    }
    // The proxy must be defined in a loader that can see configType; getClassLoader returns null
    // for bootstrap classes, hence the fallback to the thread's context loader.
    ClassLoader loader = (null == configType) ? BasicProviderConfiguration.class.getClassLoader() : configType.getClassLoader();
    if (null == loader) {
      loader = Thread.currentThread().getContextClassLoader();
    }
    Object proxy = Proxy.newProxyInstance(loader, classes, this);
    this.configBean = (T)proxy;
  }

  protected void applyBeanVals(Object configBean) {
    // Passes false through to ProviderHelper.toBeanMap and copies each entry into the store with
    // setAttribute; assertions expect no null values.
    Map<String, Object> vals = ProviderHelper.getInstance().toBeanMap(configBean, false);
    for (Map.Entry<String, Object> e : vals.entrySet()) {
      Object val = e.getValue();
      assert null != val;
      this.config.setAttribute(e.getKey(), val);
    }
  }

  /**
   * Applies defaults provided in the Config Class bean / interface
   *
   * @param configBean a bean containing settings
   * @param configType the type of the bean
   */
  protected void applyDefaults(T configBean, Class<?> configType) {
    applyDefaults(configBean, configType, null);
  }

  protected void applyDefaults(T configBean, Class<?> configType, Boolean wantReadOnly) {
    String instanceId = this.config.getInstanceId();

    HashMap<String, Object> defaultsMap = new HashMap<String, Object>();
    // _instanceId is added only as context for the collector visitor and removed straight after,
    // so it never becomes an attribute; defaults come from the configBeanType field, while the
    // configType parameter is used only for the schema.
    defaultsMap.put("_instanceId", instanceId);

    ConfigAttributeHandler.defaultValueCollectorVisitor(configBean)
      .visit(defaultsMap, configBeanType);
    defaultsMap.remove("_instanceId");

    HashMap<String, Object> overridesMap = new HashMap<String, Object>();
    // System-property overrides are gathered only when the type declares at least one default, and
    // below only the names present in defaultsMap are consulted.
    if (!defaultsMap.isEmpty()) {
      overridesMap.put("_instanceId", instanceId);
      ConfigAttributeHandler.systemPropertyValueCollectorVisitor(configBean)
        .visit(overridesMap, configBeanType);
      overridesMap.remove("_instanceId");
    }
    for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
      String name = entry.getKey();
      // If the store holds neither the name nor its NamedHandler.reverseFirstLetter form, the
      // default is written; if it holds either one, a system-property override for that name is
      // written under the name, and otherwise the stored value stays. A missing key takes the
      // default even when an override exists.
      if (!this.config.containsKey(name) && !this.config.containsKey(NamedHandler.reverseFirstLetter(name))) {
        this.config.setAttribute(name, entry.getValue());
      }
      else {
        Object val;
        if (null != (val = overridesMap.get(name))) {
          this.config.setAttribute(name, val);
        }
      }
    }
    try {
      this.config.setAttributeSchema(buildSchema(configType));
      // Clears the modified flag only after the schema is installed and the default writes are
      // done.
      this.config.setModified(false);
    }
    catch (PlatformRuntimeException e) {
      if (null == e.getCause() ||
         !IllegalStateException.class.isAssignableFrom(e.getCause().getClass())) {
        throw e;
      }
    }
    catch (IllegalStateException e) {
      // deliberately ignored
    }
    // Only an explicit Boolean.FALSE keeps the store writable; both null and TRUE make it
    // read-only.
    if (null == wantReadOnly || wantReadOnly) {
      this.config.setReadOnly();
    }
  }

  public static AttributeSchema buildSchema(Class<?> configType) {
    // Each call walks configType's methods afresh; Schema.equals lets two schemas built this way
    // compare equal.
    return new Schema(configType);
  }

  public static <T> ProviderConfiguration<T> create(String name,
                                                    List<String> aliases,
                                                    T configBean) {
    BasicConfiguration cfg = new BasicConfiguration(name, aliases);
    // The config type is the bean's first interface annotated with @ConfigBean. The new store is
    // empty, so the Configuration constructor copies the bean's values into it, and required
    // fields are enforced.
    Class<?> type = ProviderHelper.getInstance().firstClassInterfaceOfHavingAnnotation(configBean, ConfigBean.class);
    return create(cfg, configBean, (Class<T>) type);
  }

  public static <T> ProviderConfiguration<T> create(String name, List<String> aliases, Properties props, Class<?> configType, boolean applyValidation) {
    // A null props becomes an empty Properties; wantReadOnly stays null, so the result is
    // read-only, and missing required fields throw only when applyValidation is true.
    if (null == props) {
      props = new Properties();
    }
    BasicProviderConfiguration<T> config = new BasicProviderConfiguration<T>(name,
                                                                             aliases,
                                                                             props,
                                                                             configType,
                                                                             (String)null);
    return applySchema(config, configType, applyValidation);
  }

  public static <T> ProviderConfiguration<T> createWithoutApplyingSchema(String name, List<String> aliases, Properties props, Class<?> configType, SimpleReferenceWriteable<MVMap<String, String>> refRequired, Boolean wantReadOnly) {
    if (null == props) {
      props = new Properties();
    }
    BasicProviderConfiguration<T> config = new BasicProviderConfiguration<T>(name,
                                                                             aliases,
                                                                             props,
                                                                             configType,
                                                                             wantReadOnly,
                                                                             null);
    // Required fields are never enforced here: refRequired receives the required-field map before
    // the check, and gatherRequired then removes each satisfied alias from that same map object,
    // leaving the aliases the caller still has to supply.
    return gatherRequired(config, configType, false, refRequired);
  }

  public static <T> ProviderConfiguration<T> create(String name, List<String> aliases, Map<String, Object> props, Object configBean, Class<T> configType, boolean applyValidation) {
    BasicProviderConfiguration<T> config = new BasicProviderConfiguration<T>(name,
                                                                             aliases,
                                                                             props,
                                                                             (T)configBean,
                                                                             configType,
                                                                             applyValidation);
    // applyValidation decides both whether the bean's values are copied in and whether missing
    // required fields throw.
    return applySchema(config, configType, applyValidation);
  }

  public static <T> ProviderConfiguration<T> createOverrides(String name,
                                                             List<String> aliases,
                                                             Properties props,
                                                             Object configBean,
                                                             Class<T> configType) {
    BasicProviderConfiguration<T> config = new BasicProviderConfiguration<T>(name,
                                                                             aliases,
                                                                             props,
                                                                             (T)configBean,
                                                                             configType);
    // Props are applied after the bean's values, and required fields are always enforced.
    return applySchema(config, configType, true);
  }

  @SuppressWarnings("unchecked")
  public static <T> ProviderConfiguration<T> create(Configuration cfg, Object configBean, Class<T> configType) {
    // copy=true, so cfg itself is never modified; the bean's values are used only if cfg is empty.
    BasicProviderConfiguration<T> config = new BasicProviderConfiguration<T>(cfg,
                                                                             (T)configBean,
                                                                             configType,
                                                                             null,
                                                                             true,
                                                                             null,
                                                                             true);
    return applySchema(config, configType, true);
  }

  private static <T> ProviderConfiguration<T> applySchema(ProviderConfiguration<T> pc,
                                                          Class<?> configType,
                                                          boolean enforce) {
    // Only checks required attributes against the store and passes no reference; applyDefaults has
    // already set the schema.
    return gatherRequired(pc, configType, enforce, null);
  }

  private static <T> ProviderConfiguration<T> gatherRequired(ProviderConfiguration<T> pc, Class<?> configType, boolean enforce, SimpleReferenceWriteable<MVMap<String, String>> refRequired) {
    ProviderHelper helper = ProviderHelper.getInstance();
    // requiredFields maps each required alias to the set of attribute names that satisfy it, and
    // an alias counts as present when the store contains any one of them; for example, an alias
    // mapped to {a, b} is satisfied by a store holding only b.
    MVMap<String, String> required = helper.requiredFields(configType);
    if (null != refRequired) {
      refRequired.set(required);
    }
    // The cast holds for every instance of this class, since its config field is a
    // BasicConfiguration.
    BasicConfiguration cfg = (BasicConfiguration)pc.getConfiguration();
    for (String fieldAlias : required.keySet()) {
      boolean hadIt = false;
      Set<String> fields = required.getAsSet(fieldAlias);
      for (String field : fields) {
        if (cfg.containsKey(field)) {
          hadIt = true;
          break;
        }
      }
      if (enforce) {
        if (!hadIt) {
          // Thrown on the first unsatisfied alias; the message lists that alias's accepted names
          // and this configuration's toString.
          throw new IllegalStateException("one of " + fields + " is required for: " + pc);
        }
      }
      else {
        if (hadIt) {
          required.remove(fieldAlias);
        }
      }
    }
    return pc;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    String name = getConfiguration().getName();
    if (null != name) {
      builder.append(name);
    }
    // getConfigTypes is a singleton and so never empty, which means the type list is always
    // appended, as [null] when no type was given.
    if (!getConfigTypes().isEmpty()) {
      builder.append(getConfigTypes());
    }
    if (null != config) {
      builder.append("-").append(config);
    }
    return builder.toString();
  }

  @Override
  public int hashCode() {
    // Uses only the bean type, so every configuration of the same type hashes alike, and equals
    // narrows further.
    return null == this.configBeanType ? 0 : this.configBeanType.hashCode();
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object another) {
    if (!ProviderConfiguration.class.isInstance(another)) {
      return false;
    }
    // Equal when the other ProviderConfiguration has the same name and instance id and exposes the
    // very same bean object; a proxy of this object compares equal to it, because the proxy's
    // getConfiguration and getConfigBean route back here.
    Configuration thisConfig = getConfiguration();
    Configuration anotherCfg = (ProviderConfiguration.class.cast(another)).getConfiguration();
    if (!PicoUtils.eq(thisConfig.getName(), anotherCfg.getName())) {
      return false;
    }
    if (!PicoUtils.eq(thisConfig.getInstanceId(), anotherCfg.getInstanceId())) {
      return false;
    }
    Object anotherBean = (ProviderConfiguration.class.cast(another)).getConfigBean();
    return this.configBean == anotherBean;
  }

  @Override
  @Callable
  public String getModuleName() {
    // Looks up the names NamedHandler derives from getModuleName. When none is present and the
    // schema is missing or dynamic, the raw module attribute is used; with a static schema the
    // result stays null.
    String val = extract(String.class, "getModuleName", null);
    if (null == val) {
      AttributeSchema schema = (null == this.config) ? null : this.config.getAttributeSchema();
      if (null == schema || schema.isDynamic()) {
        val = this.config.getValueAsString("module");
      }
    }
    return val;
  }

  @Override
  @Callable
  public String getFileNamePath() {
    return this.fileName;
  }

  @Override
  @Callable
  public void setFileNamePath(String fileName) {
    // Stores the trimmed name; with assertions enabled, a blank name fails the check below.
    this.fileName = (null == fileName ? null : fileName.trim());
    assert !this.fileName.isEmpty();
  }

  @Override
  @Callable
  public boolean isEnabled() {
    if (null != config) {
      // A system property named name-instanceId, such as db-primary, overrides everything else
      // when it is set; a null instance id gives a key ending in -null.
      String name = config.getName() + "-" + config.getInstanceId();
      Boolean enabled = SysProp.isSet(name, (Boolean)null);
      if (null != enabled) {
        return enabled;
      }
    }

    // A real EnableableConfiguration bean answers for itself; a proxy is skipped, because its
    // isEnabled would route back into this method through invoke.
    if (EnableableConfiguration.class.isInstance(this.configBean) &&
        !Proxy.isProxyClass(this.configBean.getClass())) {
      return (EnableableConfiguration.class.cast(this.configBean)).isEnabled();
    }
    // Otherwise the attribute found for isEnabled decides. If there is none, a static schema means
    // enabled, and a dynamic or missing schema reads the raw enabled attribute, where absent means
    // true and any text other than true (case ignored) means false.
    Boolean val = extract(Boolean.class, "isEnabled", new SimpleReference<Boolean>());
    if (null == val) {
      AttributeSchema schema = (null == this.config) ? null : this.config.getAttributeSchema();
      if (null != schema && !schema.isDynamic()) {
        return true;
      }
      String str = this.config.getValueAsString("enabled");
      val = (null == str ? true : Boolean.valueOf(str));
    }
    return val;
  }

  @Override
  public boolean isDefaultConfig() {
    // Only a configuration without an instance id counts as the default one.
    return null == getConfiguration().getInstanceId();
  }

  @SuppressWarnings("unchecked")
  protected <V> List<V> extractAll(Class<V> returnClassType, String methodName) {
    Set<String> names;
    try {
      // Reads the first present candidate attribute as text and splits it on commas without
      // trimming. convert then trims for numeric and boolean targets but not for String, so "1, 2"
      // gives [1, 2] as Integer and ["1", " 2"] as String. Results are not cached, and null means
      // the name gave no candidates or none is present.
      names = NamedHandler.extractPossibleNames(methodName);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
    for (String name : names) {
      if (this.config.containsKey(name)) {
        List<V> result = new ArrayList<V>();
        Object val = this.config.getAttributes().get(name);
        String sVal = val.toString();
        String[] split = sVal.split(",");
        for (String s : split) {
          result.add(convert(returnClassType, s));
        }
        return result;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  protected <V> V extract(Class<V> returnClassType, Object method, SimpleReference<?> defVal) {
    String methodName;
    if (method instanceof Method) {
      methodName = ((Method)method).getName();
    }
    else {
      methodName = String.valueOf(method);
    }
    // Cached by method name only, so same-named methods share one entry; a null from rawExtract is
    // stored but, being indistinguishable from a miss, is recomputed on every call.
    V v = (V)this.vals.get(methodName);
    if (null == v) {
      v = rawExtract(returnClassType,
        method,
        defVal);
      this.vals.put(methodName, v);
     }
    return v;
  }

  @SuppressWarnings("unchecked")
  protected <V> V rawExtract(Class<V> returnClassType, Object method, SimpleReference<?> defVal) {
    Set<String> names;
    try {
      // NamedHandler turns the Method or the name into candidate attribute names; if it rejects
      // the input, null is returned even when a default was supplied.
      names = NamedHandler.extractPossibleNames(method);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
    // Candidates are tried in the set's iteration order, and the first one present wins.
    for (String name : names) {
      if (this.config.containsKey(name)) {
        Object val = this.config.getValue(name);
        return convert(returnClassType, val);
      }
    }
    // With no match the default's get() result is returned, which throws IllegalStateException for
    // the primitive types that invoke gives no zero or false for.
    return (null == defVal) ? null : (V)defVal.get();
  }

  @SuppressWarnings("unchecked")
  protected <V> V convert(Class<V> returnClassType, Object val) {
    // Nothing is converted for null or for a value already of the requested class. For a primitive
    // target such as int.class the value's class never matches, so the value is always reparsed
    // from its text: " 42 " as Integer gives 42, and "yes" as Boolean gives false, since only true
    // (case ignored) parses as true.
    if (null != val &&
        returnClassType != val.getClass()) {
      if (String.class == returnClassType) {
        val = val.toString();
      } else if (Boolean.class == returnClassType || boolean.class == returnClassType) {
          val = Boolean.valueOf(val.toString().trim());
      } else if (Integer.class == returnClassType || int.class == returnClassType) {
        val = Integer.valueOf(val.toString().trim());
      } else if (Short.class == returnClassType || short.class == returnClassType) {
        val = Short.valueOf(val.toString().trim());
      } else if (Long.class == returnClassType || long.class == returnClassType) {
        val = Long.valueOf(val.toString().trim());
      } else if (Double.class == returnClassType || double.class == returnClassType) {
        val = Double.valueOf(val.toString().trim());
      } else if (Float.class == returnClassType || float.class == returnClassType) {
        val = Float.valueOf(val.toString().trim());
      } else if (Date.class == returnClassType) {
        // The Date(String) parser throws IllegalArgumentException on text it cannot read.
        val = new Date(val.toString().trim());
      }
      else {
        // Any other target class with a mismatched value is rejected with the value's class name;
        // bad numeric text raises NumberFormatException from the valueOf calls instead.
        throw new IllegalArgumentException(val.getClass().getName());
      }
    }
    return (V) val;
  }

  @Callable
  @Override
  public Configuration getConfiguration() {
    return this.config;
  }

  @Callable
  @Override
  public T getConfigBean() {
    return this.configBean;
  }

  @Override
  @Callable
  public Set<Class> getConfigTypes() {
    // Always a one-element set, holding null when no type was given.
    return Collections.<Class>singleton(configBeanType);
  }

  /**
   * Attribute schema derived from the config type's methods: each visited method becomes one
   * AttributeType, named by NamedHandler, with its flags taken from the method's annotations.
   */
  private static class Schema implements AttributeSchema {

    private final Class<?> configType;
    private final Map<String, AttributeType<?>> namedAttributeTypes = new HashMap<String, AttributeType<?>>();
    private boolean hasDataAttributes;
    private boolean isDynamic = DEFAULT_DYNAMIC;

    public Schema(Class<?> configType) {
      this.configType = configType;
      if (null != configType) {
        Dynamic dynamic = configType.getAnnotation(Dynamic.class);
        if (null != dynamic) {
          this.isDynamic = true;
        }
      }
      ClassVisitor<Void> allConfigAttributesVisitor =
        new ClassVisitorBuilder<Void>()
          .visitor(new ClassMethodVisitor<Void>() {
            @Override
            public void visit(Void ctx, Method m) {
              String name = NamedHandler.extractBestPossibleName(m);
              // A method with no derivable attribute name, or a return type with no attribute type
              // builder, aborts the whole schema with an IllegalStateException, which
              // applyDefaults swallows.
              if (name == null) {
                throw new IllegalStateException("Illegal Property Definition");
              }
              Class<?> attrClass = m.getReturnType();
              if (Data.class.isAssignableFrom(attrClass)) {
                hasDataAttributes = true;
              }
              AttributeTypeBuilder<?> atb;
              try {
                atb = CoreAttributeTypeBuilderFactory.getAttributeTypeBuilder(attrClass, null);
              }
              catch (Throwable ex) {
                throw new IllegalStateException("Illegal Property Definition", ex);
              }
              atb.name(name);
              // @SecuritySensitive makes the attribute secure and hidden, an attribute without
              // @Optional is required, and @Description and @DefaultValue supply text and a
              // string-form default.
              SecuritySensitive ss = ProviderHelper.getInstance().getMethodAnnotation(SecuritySensitive.class, m);
              atb.secure(null != ss);
              atb.visible(null == ss);

              Optional opt = ProviderHelper.getInstance().getMethodAnnotation(Optional.class, m);
              atb.required(null == opt);

              Description desc = ProviderHelper.getInstance().getMethodAnnotation(Description.class, m);
              if (desc != null) {
                atb.description(desc.value());
              }
              DefaultValue attributeDefault = ProviderHelper.getInstance().getMethodAnnotation(DefaultValue.class, m);
              if (attributeDefault != null) {
                atb.defaultValueAsString(attributeDefault.value());
              }
              // A later method that yields the same name replaces the earlier entry.
              namedAttributeTypes.put(name, atb.build());
            }
          })
          .build();
      allConfigAttributesVisitor.visit(null, configType);
    }

    @Override
    public int hashCode() {
      // Hashes over the attribute types only, which stays consistent with equals, since equals
      // also compares the config type.
      return this.namedAttributeTypes.hashCode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object _another) {
      if (!Schema.class.isInstance(_another)) {
        return false;
      }
      Schema other = Schema.class.cast(_another);
      return Utils.eq(configType, other.configType) &&
             Utils.eqCollection(this.namedAttributeTypes.entrySet(), other.namedAttributeTypes.entrySet());
    }

    @Override
    public Map<String, AttributeType<?>> getSchemaMap() {
      return Collections.unmodifiableMap(this.namedAttributeTypes);
    }

    @Override
    public Collection<AttributeType<?>> getAttributes() {
      return Collections.unmodifiableCollection(this.namedAttributeTypes.values());
    }

    @Override
    public AttributeType<?> getTypeForAttributeName(String name) {
      AttributeType<?> at = this.namedAttributeTypes.get(name);
      if (null == at) {
        // Falls back to matching each entry's NamedHandler variants; break ends only the inner
        // loop, so when several entries match, the last one in the map's iteration order is
        // returned.
        for (Map.Entry<String, AttributeType<?>> e : this.namedAttributeTypes.entrySet()) {
          Collection<String> names = NamedHandler.extractPossibleNames(e.getKey());
          for (String n : names) {
            if (n.equals(name)) {
              at = e.getValue();
              break;
            }
          }
        }
      }
      return at;
    }

    @Override
    public String getEntityClass() {
      return null;
    }

    @Override
    public String getCollection() {
      return null;
    }


    @Override
    public String getType() {
      return configType.getName();
    }

    @Override
    public Map<String, AttributeType<?>> getRankedSchemaMap() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDynamic() {
      return this.isDynamic;
    }

    @Override
    public boolean hasDataAttributes() {
      return this.hasDataAttributes;
    }

    @Override
    public String getDescription() {
      return ProviderHelper.getInstance().descriptionOf(this.configType);
    }
  }

  @Override
  public Object invoke(Object obj, Method method, Object[] args)
    throws Throwable {
    String name = method.getName();
    try {
      // Looks up a public method with the same name and parameter types on this object's runtime
      // class, so a subclass can add its own @Callable methods. A @Callable method, or one
      // declared by Object such as equals, hashCode or toString, runs on this object instead of
      // reading attributes.
      Method me = getClass().getMethod(name,
        method.getParameterTypes());
      if (null != me &&
          null != me.getAnnotation(Callable.class)) {
        return me.invoke(this, args);
      }
      if (null != me &&
          method.getDeclaringClass() == Object.class) {
        return me.invoke(this, args);
      }
    }
    catch (NoSuchMethodException e) {
    }
    Class<?> returnType = method.getReturnType();
    // Only zero-argument getters can be served from attributes, so any unhandled proxied call with
    // arguments fails with IllegalAccessException.
    if (null != args &&
        args.length > 0) {
      throw new IllegalAccessException();
    }
    // Reference types get no default, so a missing attribute returns null; primitive types need a
    // default because the proxy cannot unbox null.
    SimpleReference<Object> defVal = null;
    if (returnType.isPrimitive()) {
      if (boolean.class == returnType) {
        // A missing boolean reads as false.
        defVal = new SimpleReference<Object>(Boolean.FALSE);
      }
      else if (int.class == returnType ||
               short.class == returnType ||
               long.class == returnType ||
               float.class == returnType ||
               double.class == returnType) {
        // the zero default must match the primitive type for the proxy to unbox it
        Object zero = long.class == returnType ? Long.valueOf(0L)
                    : float.class == returnType ? Float.valueOf(0f)
                    : double.class == returnType ? Double.valueOf(0d)
                    : short.class == returnType ? Short.valueOf((short) 0)
                    : Integer.valueOf(0);
        defVal = new SimpleReference<Object>(zero);
      }
      else {
        // For the remaining primitive types (char, byte, and void, which Java also reports as
        // primitive), a missing attribute throws when the default is read.
        defVal = new SimpleReference<Object>() {
          @Override
          public Object get() {
            throw new IllegalStateException("no default value for: " + name);
          }
        };
      }
    }
    // Goes through the cache, keyed by the method's name.
    return extract(returnType, method, defVal);
  }

  @Override
  public boolean isReadOnly() {
    // The read-only state lives in the store, so any object sharing the store shares it too.
    return this.config.isReadOnly();
  }

  @Override
  public void setReadOnly() {
    this.config.setReadOnly();
  }
}
