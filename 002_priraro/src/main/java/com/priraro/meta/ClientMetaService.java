package com.priraro.meta;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

/**
 * This class provides client metadata.
 */
@Contract
public interface ClientMetaService extends SystemProvider {

  /**
   * Get the client VM name.
   * <p>
   *
   * @return The name string.
   */
  String
  getVmName();

  /**
   * Get the client VM version.
   * <p>
   *
   * @return The version string.
   */
  String
  getVmVersion();

  /**
   * Get the client VM info.
   * <p>
   *
   * @return The info.
   */
  String
  getVmInfo();

  /**
   * Get the client OS name.
   * <p>
   *
   * @return The name string.
   */
  String
  getOsName();

  /**
   * Get the client OS version.
   * <p>
   *
   * @return The version string.
   */
  String
  getOsVersion();

  /**
   * Get the client OS info.
   * <p>
   *
   * @return The info.
   */
  String
  getOsInfo();

  /**
   * Get the number of processors the host OS provides to the JVM.
   *
   * @return The number of available processors
   */
  int getAvailableProcessors();
}
