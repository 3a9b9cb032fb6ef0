/*
 * Reads boolean and string settings from JVM system properties, returning the caller's default
 * when a property is absent and treating an empty value as "true"; the Properties overload checks
 * the system property first.
 */
package com.priraro.sysprop;

import java.util.Properties;

/**
 * Allows reading 'system.properties' settings set at startup.
 */
public class SysProp 
{
  public final static Boolean isSet(final String sysPropName, final Boolean defaultVal) {
    final String sysProp = System.getProperty(sysPropName);
    try {
      // Boolean.valueOf gives true only for "true", ignoring case, so "-Dx=yes" yields false while
      // "-Dx=" yields true.
      return null == sysProp ? defaultVal : (sysProp.isEmpty() ? (Boolean) true : Boolean.valueOf(sysProp));
    } catch (Exception e) {
      return defaultVal;
    }
  }
  
  public final static Boolean isSet(final Properties props, final String tagName, final Boolean defaultVal) {
    // Passing null as the default shows whether the system property was present.
    Boolean val = isSet(tagName, null);
    if (null == val) {
      final String str = null == props ? null : props.getProperty(tagName);
      // An empty value found in props yields false here.
      val = null == str ? defaultVal : Boolean.valueOf(str);
    }
    return val;
  }
  
  @SuppressWarnings("boolean")
  public final static String get(final String sysPropName, final String defaultVal) {
    final String sysProp = System.getProperty(sysPropName);
    try {
      return null == sysProp ? defaultVal : (sysProp.isEmpty() ? "true" : sysProp);
    } catch (Exception e) {
      return defaultVal;
    }
  }
}
