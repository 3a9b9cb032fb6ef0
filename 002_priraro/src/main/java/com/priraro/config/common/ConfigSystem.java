package com.priraro.config.common;

import com.priraro.common.api.Resetable;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.SystemProvider;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.inject.Contract;

/**
 * Config System API.
 *
 */
@Contract
public interface ConfigSystem extends SystemProvider, Resetable
{

  /**
   * Start the configuration system.
   *
   * @param services the actual services object.
   */
  public void start( ServicesWriteable services );

  /**
   * Stop/shutdown the configuration system.
   */
  public void stop();

  /**
   * Returns the {@link com.priraro.config.spi.ConfiguredProviders} system.
   *
   * @return the system.
   */
  @SuppressWarnings({"JavadocReference"})
  public ConfiguredProviders getConfiguredProviders();

  /**
   * Checks if the configuration system is running (not quite the same as
   * {@link ServicesWriteable#isReady()}).
   *
   * @return {@code true} if it is running or {@code false} otherwise.
   */
  public boolean isRunning();

}
