package com.priraro.config.api;

import com.priraro.inject.Optional;

/**
 * Configuration that names the module it is based on.
 */
public interface ModuleBasedConfiguration {
  /**
   * Marked optional, so a configuration need not name a module.
   */
  @Optional
  String getModuleName();
}
