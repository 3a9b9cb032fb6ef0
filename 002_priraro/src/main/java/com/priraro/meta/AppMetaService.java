package com.priraro.meta;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

/**
 * This class provides application metadata that is defined during the application build.
 */
@Contract
public interface AppMetaService extends SystemProvider {
  /**
   * The default app ID if not specified by the user.
   */
  static final public String DEFAULT_APP_ID = "magnet";

  /**
   * Get app ID.
   *
   * @return API for application ID
   */
  String
  getAppId();

  /**
   * Get implementation title.
   * <p>
   *
   * @return API for implementation category
   */
  String
  getImplementationTitle();

  /**
   * Get implementation version.
   *
   * @return Version.
   */
  String
  getImplementationVersion();
}
