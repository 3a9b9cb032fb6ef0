/*
 * System-provider contract that resolves a class name to a Class, else throws
 * ClassNotFoundException.
 */
package com.priraro.config.common;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

@Contract
public interface ClassResolver extends SystemProvider {
  public Class<?> forName(String className)
      throws ClassNotFoundException;
}
