package com.priraro.config.spi;

import com.priraro.inject.Contract;

import java.io.File;

/**
 * This is the common place for all MagnetServer directory structure. All the system directories that are accessed
 * by other components in the system, should be specified in this configuration.
 *
 */
@Contract
public interface SystemConfiguration extends SystemProvider {
  /**
   * DefaultSystemConfiguration reads each tag as a system property that overrides that directory.
   * Except tmp.dir, each tag is also the last segment of the default path, so renaming one changes
   * both.
   */
  String CFG_DIR_TAG = "config.dir";
  String DATA_DIR_TAG = "data.dir";
  String BIN_DIR_TAG = "bin.dir";
  String META_DIR_TAG = "meta.dir";
  String TMP_DIR_TAG = "tmp.dir";
  String PUB_DIR_TAG = "public.dir";

  /**
   * @return All the shared data files should be placed in this directory.
   */
  public File getDataDirectory();

  /**
   * @return All the private data files should be stored in this directory.
   */
  public File getConfigurationDirectory();

  /**
   * @return All executable files should be placed in this directory.
   */
  public File getBinDirectory();

  /**
   * @return Directory to place all the temporary files.
   */
  public File getTempDirectory();

  /**
   * @return Directory to place all the temporary meta data files like swap.
   */
  public File getMetaDirectory();

  /**
   * @return Directory to which all the public files are written to.
   */
  public File getPublicDirectory();
}
