package com.priraro.config.common;

import com.priraro.common.Utils;
import com.priraro.config.api.ConfigValidator;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.ConfiguredByDef;
import com.priraro.config.spi.ProviderConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Configuration definition for the {@link ConfiguredBy} annotation.
 */
public class BasicConfiguredByDef implements ConfiguredByDef {


  /**
   * name is null when any name matches. defaultConfig and validator are null when absent, never
   * the Void placeholders.
   */
  private final Class<?> value;
  private final String name;
  /**
   * Not final because the constructor taking aliases replaces the list looked up from value.
   */
  private List<String> aliases;
  private final Class<?> defaultConfig;
  private final boolean wantDefaultConfig;
  private final Class<? extends ConfigValidator<?>> validator;

  public BasicConfiguredByDef(Class<?> value, String name) {
    this(value, name, null, false, null);
  }

  public BasicConfiguredByDef(Class<?> value, String name,
                              Class<?> defaultConfig,
                              boolean wantDefaultConfig,
                              Class<? extends ConfigValidator<?>> validator) {
    this.value = value;
    // This also folds an empty name to null, so "" and null are treated alike.
    this.name = null != name && !name.isEmpty() ? name : null;   // null matches any name
    this.aliases = null == value ? Collections.EMPTY_LIST : ProviderHelper.getInstance().aliasNamesOf(value);
    // Void.class and null both mean no default config and are stored as null.
    this.defaultConfig = null == defaultConfig || Void.class == defaultConfig ? null : defaultConfig;
    this.wantDefaultConfig = wantDefaultConfig;
    // The VoidValidator placeholder is stored as null, so BasicProvider.validate falls back to
    // checking for missing attributes.
    this.validator = validator == ConfiguredBy.VoidValidator.class ? null : validator;
  }

  public BasicConfiguredByDef(ConfiguredBy cb) {
    this(cb.value(), cb.name(), cb.defaultConfig(), cb.wantDefaultConfig(), cb.validator());
  }


  public BasicConfiguredByDef(ConfiguredBy cb, List<String> aliases) {
    this(cb.value(), cb.name(), cb.defaultConfig(), cb.wantDefaultConfig(), cb.validator());
    // Replaces the alias list computed from value in the delegated constructor.
    this.aliases = aliases;
  }


  public static ConfiguredByDef create(ProviderConfiguration<?> config) {
    // Takes the first config type; with several, which one comes first depends on the set's
    // iteration order. An empty set throws NoSuchElementException.
    Class<?> beanType = config.getConfigTypes().iterator().next();
    String name = config.getConfiguration().getName();
    Class<?> aClass = config.getConfigBean().getClass();
    // The annotation is read from the bean's runtime class. Without it there is no default config
    // and no validator, and wantDefaultConfig is false.
    ConfiguredBy cb = aClass.getAnnotation(ConfiguredBy.class);
    Class<?> defaultConfig = null == cb ? null : cb.defaultConfig();
    boolean wantDefaultConfig = null == cb ? false : cb.wantDefaultConfig();
    Class<? extends ConfigValidator<?>> validator = null == cb ? null : cb.validator();
    return new BasicConfiguredByDef(
            beanType,
            name,
            defaultConfig,
            wantDefaultConfig,
            validator);
  }

  @Override
  public Class<?> value() {
    return value;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public Class<?> defaultConfig() {
    return defaultConfig;
  }

  @Override
  public boolean wantDefaultConfig() {
    return wantDefaultConfig;
  }

  @Override
  public Class<? extends ConfigValidator<?>> validator() {
    return validator;
  }

  @Override
  public String toString() {
    // Example: name "db" with value a.Foo gives "db // configBeanClass=a.Foo"; a null name prints
    // as "null".
    return null == value() ? "unnamed" :
            name() +
                    " // configBeanClass=" + value().getName();
  }

  @Override
  public int hashCode() {
    // Only value is hashed, a subset of the fields equals compares, so equal defs share a hash.
    return null == value ? 0 : value.hashCode();
  }

  /**
   * Checks for equality, including name fields.
   *
   * @param another the object to compare with
   * @return true if all fields are equal
   */
  @Override
  public boolean equals(Object another) {
    if (!BasicConfiguredByDef.class.isInstance(another))
      return false;

    BasicConfiguredByDef that = (BasicConfiguredByDef) another;
    return Utils.eq(value(), that.value()) &&
            Utils.eq(name(), that.name()) &&
            Utils.eq(defaultConfig(), that.defaultConfig()) &&
            Utils.eq(wantDefaultConfig(), that.wantDefaultConfig()) &&
            Utils.eq(validator(), that.validator());
  }

  /**
   * Matches with the default, non-strong criteria.
   *
   * @param another the object to match
   * @return true if it matches
   */
  public boolean matches(Object another) {
    return matches(another, /*strongMatch*/false);
  }

  /**
   * Checks for non-strict equality, matching at least by interface types
   * ({@link #value()}, {@link #name()}
   *
   * @param another the object to match
   * @param strongMatch whether both name and value must match
   * @return true if it matches
   */
  @Override
  public boolean matches(Object another, boolean strongMatch) {
    // A raw annotation is first wrapped, with its aliases looked up, so both kinds are compared
    // the same way.
    if (another instanceof ConfiguredBy) {
      List<String> aliases = ProviderHelper.getInstance().aliasNamesOf(another);
      another = new BasicConfiguredByDef((ConfiguredBy) another, aliases);
    }
    if (another instanceof BasicConfiguredByDef) {
      BasicConfiguredByDef that = (BasicConfiguredByDef) another;
      if (!strongMatch) {
        // Weak matching: no value and no name accepts anything. A name alone compares against
        // that.name and that's aliases. A value alone compares values. With both set it falls
        // through to a strong match.
        if (null == value() && null == name())
          return true;
        if (null == value()) {
          // tests concrete name and that.name
          boolean matched = Utils.eq(name(), that.name());
          // check that an alias of that.name is the desired
          if (!matched && null != that.aliases)
            matched = that.aliases.contains(name());
          return matched;
        }
        if (null == name()) {
          return Utils.eq(value(), that.value());
        }
        // With both name and value set, weak matching is as strict as strong matching.
        strongMatch = true;
      }
      assert strongMatch;
      // A strong match requires both the name and the value to agree.
      return Utils.eq(name(), that.name()) &&
              Utils.eq(value(), that.value());
    } else
      return false;
  }

  /**
   * See if the configuration should provide the proxy object.
   * If {@link #wantDefaultConfig()} is true, then a default {@link ProviderConfiguration} is returned.
   *
   * @return the proxy object or null, indicating the underlying instance should be delivered
   */
  @Override
  public Object getProxy() {
    // With wantDefaultConfig the proxy is a default configuration built from this name and value;
    // otherwise null tells callers to deliver the instance itself.
    if (wantDefaultConfig()) {
      return BasicProviderConfiguration.create(name(), null, null, value(), true);
    }
    return null;
  }
}
