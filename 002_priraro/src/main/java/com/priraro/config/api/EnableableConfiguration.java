package com.priraro.config.api;

import com.priraro.common.api.Description;
import com.priraro.inject.DefaultValue;

/**
 * Generic configuration interface that can be used to disable a
 * configuration's application.
 */
public interface EnableableConfiguration {
  /**
   * Defaults to true, so a configuration is enabled unless it says otherwise.
   */
  @Description("A catalyst to start a configuration-driven-service if enabled")
  @DefaultValue("true")
  boolean isEnabled();
}
