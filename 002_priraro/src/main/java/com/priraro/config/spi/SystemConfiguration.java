package com.priraro.config.spi;

import com.priraro.inject.Contract;

import java.io.File;

@Contract
/**
 * Marks a provider to keep track of various Configuration Directories.
 */
public interface SystemConfiguration extends SystemProvider
{

    /**
     * Each tag is both the system property that overrides a directory and, in
     * DefaultSystemConfiguration, the default folder name, e.g. "config.dir".
     */
    static public final String CFG_DIR_TAG = "config.dir";
    static public final String DATA_DIR_TAG = "data.dir";
    static public final String SHARED_DATA_DIR_TAG = "shared.dir";
    static public final String BIN_DIR_TAG = "bin.dir";
    static public final String META_DIR_TAG = "meta.dir";
    static public final String TMP_DIR_TAG = "tmp.dir";
    static public final String PUB_DIR_TAG = "public.dir";

    /**
     * Directory where configurations created by the Magnet platform workspace are saved.
     * @return directory
     */
    File getDataDirectory();

    /**
     * DefaultSystemConfiguration defaults this to "shared" under the data directory.
     */
    File getSharedDataDirectory();

    /**
     * Directory where configurations NOT created by the Magnet platform workspace are saved.
     * @return directory
     */
    File getConfigurationDirectory();

    /**
     * Directory where native executables are stored.
     */
    File getBinDirectory();

    File getMetaDirectory();

    /**
     * DefaultSystemConfiguration defaults this to java.io.tmpdir, not to a folder under the home.
     */
    File getTempDirectory();

    /**
     * Public directory, that is supposed to be available for export for other tools using the platform.
     * You could consider this, as the output directory.
     * @return the public output directory.
     */
    File getPublicDirectory();

}
