/*
 * Declares the log messages used by the provider helpers; each method carries a numeric code, a
 * message pattern and a severity, and {0} and {1} take the method arguments in order.
 */
package com.priraro.config.common;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

/**
 * Log messages of the provider helpers.
 */
@LogBundle
public interface PicoLogMessages {

  /**
   * Codes 1 and 2 are SEVERE and report missing or unloadable providers, while 3 and 4 are FINE
   * notes on discovery and filtering.
   */
  @Code(1)
  @Message("The system provider instance of {0} was not found. This might have severe consequences on system execution.")
  @Severity(Level.SEVERE)
  void systemProviderNotFound(Class<?> providerClass);

  @Code(2)
  @Message("The provider {0} could not be loaded. This provider definition will be ignored. This might result in unexpected behavior! {1}")
  @Severity(Level.SEVERE)
  void providerCouldNotBeLoaded(Object provider, Object details);

  @Code(3)
  @Message("Using ClassLoader {0} to aid in the discovery of {1} services.")
  @Severity(Level.FINE)
  void usingClassLoaderForServiceDiscovery(ClassLoader loader,
                                           String contractName);

  @Code(4)
  @Message("The class {0} has been filtered out of the runtime environment.")
  @Severity(Level.FINE)
  void filtered(Object clazz);
}
