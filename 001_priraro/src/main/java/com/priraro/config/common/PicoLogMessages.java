/*
 * Declares log messages, each with a numeric code, a severity and a template whose {0} and {1}
 * placeholders take the method's parameters by position.
 */
package com.priraro.config.common;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

@LogBundle
public interface PicoLogMessages {
  /**
   * Codes run 1 to 4, one per method; severities range from FINE for discovery detail to SEVERE
   * for missing or unloadable providers.
   */
  @Code(1)
  @Severity(Level.SEVERE)
  @Message("The system provider instance of {0} was not found. This might have severe consequences on system execution.")
  void systemProviderNotFound(Class<?> classType);

  @Code(2)
  @Severity(Level.SEVERE)
  @Message("The provider {0} could not be loaded. This provider definition will be " +
                           "ignored. This might result in unexpected behavior! {1}")
  void providerCouldNotBeLoaded(Object string, Object detail);

  @Code(3)
  @Severity(Level.FINE)
  @Message("Using ClassLoader {0} to aid in the discovery of {1} services.")
  void usingClassLoaderForServiceDiscovery(ClassLoader classLoader, String service);

  @Code(4)
  @Severity(Level.INFO)
  @Message("The Class {0} has been filtered out of the runtime environment.")
  void filtered(Object type);

}
