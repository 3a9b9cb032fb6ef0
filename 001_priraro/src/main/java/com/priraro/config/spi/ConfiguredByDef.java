package com.priraro.config.spi;

import com.priraro.config.api.ConfigValidator;

/**
 * Describes a provider's configuration binding: config type, lookup tag, default config class and
 * validator. matches decides whether it applies to a provider at the given visibility.
 */
public interface ConfiguredByDef {

  /**
   * Defines an object the Service/SystemService/ConfigService is being configured by.
   *
   * @return A class corresponding to 'config'.
   */
  public Class<?> value();

  /**
   * @return name of tag by which the conf may be retrieved.
   */
  public String name();

  /**
   * @return The default config class.
   */
  public Class<?> defaultConfig();

  /**
   * @return The validator class of the config.
   */
  public Class<? extends ConfigValidator<?>> validator();

  /**
   *
   * @param p
   *     The provider whose configuration is being determined
   *
   * @param isPublic
   *     The visibility of the configuration being checked
   *
   * @return Whether this annotation applies to the provider, and the isPublic flag.
   */
  boolean matches(Object p, boolean isPublic);
}
