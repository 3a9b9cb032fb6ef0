/*
 * Works out where the platform keeps its config, data, shared data, bin, meta, temp and public
 * directories. Each directory can be set by its own system property. Otherwise it is built from a
 * home directory plus a default suffix. resetStatics runs at class load and picks the home
 * directory and the suffixes. reset then builds this instance's File objects. The first reset
 * after each resetStatics also loads java.util.logging settings from the config directory and logs
 * the chosen directories. The static homeDir and logged fields are shared by every instance.
 */
package com.priraro.config.def.impl;

import com.priraro.common.PicoUtils;
import com.priraro.common.api.Resetable;
import com.priraro.common.api.Version;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ServiceRank;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;
import com.priraro.io.impl.DefaultFileSystem;
import com.priraro.meta.impl.DefaultAppMetaService;
import com.priraro.sysprop.SysProp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;

/**
 * Default implementation of systems config.
 */
@Singleton
@ServiceRank(4)
@Version("1.0.0-SNAPSHOT")
public class DefaultSystemConfiguration
        implements SystemConfiguration, Resetable {

    /**
     * The leading dot ends up in every default path. Example: user.home=/home/u and app id
     * "magnet" give the root "/.priraro.com/", so config is /home/u/.priraro.com/config.dir.
     */
    public static final String MAGNET_COM = ".priraro.com";
    private static final String DEFAULT_TEST_DIR = "magnet-test";
    public static final String HOME_ENV_TAG = "magnet_root";

    private static String DEFAULT_APP_ID;
    private static String DEFAULT_MAGNET_DIR_ROOT;
    public static File TEST_HOME_DIR;

    /**
     * This is the home chosen by overrideHomeDir or getUserHome. Changing it moves nothing until
     * reset is called again on each instance.
     */
    private static String homeDir;
    private static String DEFAULT_MAGNET_CFG_DIR;
    private static String DEFAULT_MAGNET_DATA_DIR;
    private static String DEFAULT_MAGNET_BIN_DIR;
    private static String DEFAULT_MAGNET_META_DIR;
    private static String DEFAULT_MAGNET_PUB_DIR;
    private static String LOGGING_CONFIG_SYSTEM_PROPERTY_NAME;
    private static String LOGGING_CONFIG_DEFAULT_FILE_NAME;
    /**
     * This flag is static, so logging is configured and directories are reported once per
     * resetStatics, not once per instance.
     */
    private static boolean logged;

    /**
     * These fields are filled only by reset, which the constructor calls, so the getters are never
     * read before they are set.
     */
    private File configDir;
    private File dataDir;
    private File sharedDataDir;
    private File binDir;
    private File metaDir;
    private File tmpDir;
    private File pubDir;

    static {
        resetStatics();
    }

    /**
     * LAZY.LOG is created only when first accessed. In reset that access comes after
     * configureLogging has read the logging settings.
     */
    static class LAZY {

        static final NanoLogMessages LOG =
                PlatformLogMessages.get(NanoLogMessages.class);
    }

    public DefaultSystemConfiguration() {
        reset();
    }

    /**
     * Returns the previous value so a caller can put it back later.
     */
    public static String overrideHomeDir(String homeDirOverride) {
        String oldHomeDir = homeDir;
        homeDir = homeDirOverride;
        return oldHomeDir;
    }

    /**
     * Deletes any earlier contents of the test home, so each run starts empty. Existing instances
     * keep their directories until reset.
     */
    public static void overrideHomeDir_AssumeTestEnvironment() {
        overrideHomeDir(TEST_HOME_DIR.getAbsolutePath());
        Logger.getLogger(DefaultSystemConfiguration.class.getName())
                .info("ASSUMING TEST ENVIRONMENT. USING HOME = " + homeDir);
        try {
            FileUtils.deleteDirectory(TEST_HOME_DIR);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public File getConfigurationDirectory() {
        return configDir;
    }

    @Override
    public File getDataDirectory() {
        return dataDir;
    }

    @Override
    public File getSharedDataDirectory() {
        return sharedDataDir;
    }

    @Override
    public File getBinDirectory() {
        return binDir;
    }

    @Override
    public File getMetaDirectory() {
        return metaDir;
    }

    @Override
    public File getTempDirectory() {
        return tmpDir;
    }

    @Override
    public File getPublicDirectory() {
        return pubDir;
    }

    @Override
    public void reset() {
        String cDir = SysProp.get(CFG_DIR_TAG, null);
        String dDir = SysProp.get(DATA_DIR_TAG, null);
        String sdDir = SysProp.get(SHARED_DATA_DIR_TAG, null);
        String bDir = SysProp.get(BIN_DIR_TAG, null);
        String mDir = SysProp.get(META_DIR_TAG, null);
        String tDir = SysProp.get(TMP_DIR_TAG, null);
        String pDir = SysProp.get(PUB_DIR_TAG, null);
        // resetStatics normally leaves homeDir set, so getUserHome is only reached after homeDir
        // is cleared.
        String userHome = null == homeDir ? getUserHome() : homeDir;

        cDir = null == cDir ? userHome + DEFAULT_MAGNET_CFG_DIR : cDir;
        dDir = null == dDir ? userHome + DEFAULT_MAGNET_DATA_DIR : dDir;
        // The shared directory defaults to a "shared" subdirectory of the data default. It ignores
        // any data.dir property.
        sdDir = null == sdDir ? userHome + DEFAULT_MAGNET_DATA_DIR + "/shared" : sdDir;
        bDir = null == bDir ? userHome + DEFAULT_MAGNET_BIN_DIR : bDir;
        mDir = null == mDir ? userHome + DEFAULT_MAGNET_META_DIR : mDir;
        pDir = null == pDir ? userHome + DEFAULT_MAGNET_PUB_DIR : pDir;
        // The temp directory never defaults under the home. It falls back to the JVM's
        // java.io.tmpdir.
        tDir = null == tDir ? System.getProperty("java.io.tmpdir") : tDir;

        configDir = new File(cDir);
        dataDir = new File(dDir);
        sharedDataDir = new File(sdDir);
        binDir = new File(bDir);
        metaDir = new File(mDir);
        tmpDir = new File(tDir);
        pubDir = new File(pDir);

        if (!logged) {
            logged = true;
            configureLogging();
            // directories are not reported in tool mode
            if (!Environment.getInstance().isToolMode()) {
                final NanoLogMessages LOG = LAZY.LOG;
                LOG.systemDir(CFG_DIR_TAG, cDir);
                LOG.systemDir(DATA_DIR_TAG, dDir);
                LOG.systemDir(SHARED_DATA_DIR_TAG, sdDir);
                LOG.systemDir(BIN_DIR_TAG, bDir);
                LOG.systemDir(META_DIR_TAG, mDir);
                LOG.systemDir(PUB_DIR_TAG, pDir);
                LOG.systemDir(TMP_DIR_TAG, tDir);
            }
        }
    }

    /**
     * Example: with app id "app" and no magnet_root set, the root is "/.priraro.com/app/" and the
     * data default is "/.priraro.com/app/data.dir".
     */
    public static void resetStatics() {
        DEFAULT_APP_ID = new DefaultAppMetaService().getAppId();
        String defaultUserHome = System.getProperty("user.home");
        homeDir = null;
        String userHome = getUserHome();
        if (userHome == null) {
            overrideHomeDir(defaultUserHome);
            if (PicoUtils.eq("magnet", DEFAULT_APP_ID)) {
                DEFAULT_MAGNET_DIR_ROOT = File.separator + MAGNET_COM + File.separator;
            } else {
                DEFAULT_MAGNET_DIR_ROOT = File.separator + MAGNET_COM + File.separator + DEFAULT_APP_ID + File.separator;
            }
            TEST_HOME_DIR = new File(defaultUserHome, MAGNET_COM + File.separator + DEFAULT_TEST_DIR);
        } else {
            // An explicit magnet_root is used directly as the root. For example, /opt/r gives
            // /opt/r/config.dir.
            DEFAULT_MAGNET_DIR_ROOT = File.separator;
            TEST_HOME_DIR = new File(defaultUserHome, File.separator + DEFAULT_TEST_DIR);
        }

        DEFAULT_MAGNET_CFG_DIR = DEFAULT_MAGNET_DIR_ROOT + CFG_DIR_TAG;
        DEFAULT_MAGNET_DATA_DIR = DEFAULT_MAGNET_DIR_ROOT + DATA_DIR_TAG;
        DEFAULT_MAGNET_BIN_DIR = DEFAULT_MAGNET_DIR_ROOT + BIN_DIR_TAG;
        DEFAULT_MAGNET_META_DIR = DEFAULT_MAGNET_DIR_ROOT + META_DIR_TAG;
        DEFAULT_MAGNET_PUB_DIR = DEFAULT_MAGNET_DIR_ROOT + PUB_DIR_TAG;
        LOGGING_CONFIG_SYSTEM_PROPERTY_NAME = "java.util.logging.config.file";
        LOGGING_CONFIG_DEFAULT_FILE_NAME = "logging.properties";
        logged = false;
    }

    /**
     * Order of lookup: cached homeDir, then the magnet_root system property, then the magnet_root
     * environment variable. A value that is found is cached in homeDir.
     */
    private static String getUserHome() {
        if (null != homeDir) {
            return homeDir;
        }
        String val = SysProp.get(HOME_ENV_TAG, null);
        // "__none__" falls back to the environment variable
        if (null == val || val.equalsIgnoreCase("__none__")) {
            val = System.getenv(HOME_ENV_TAG);
        }
        if (null != val) {
            overrideHomeDir(val);
        }
        return val;
    }

    protected void configureLogging() {
        String logCfgSysPropVal = SysProp.get(LOGGING_CONFIG_SYSTEM_PROPERTY_NAME, null);
        if (null == logCfgSysPropVal) {// try to load logging.properties file from the config directory
            Environment env = Environment.getInstance();
            // If no FileSystem provider is registered, one built on this configuration is created
            // and registered globally. Later lookups then get this instance.
            FileSystem fs = env.getSystemProvider(FileSystem.class, false/*failfast*/);
            if (null == fs) {
                fs = new DefaultFileSystem(this);
                env.setSystemProvider(FileSystem.class, fs);
            }
            FileInfo root = fs.getConfigDirectory();
            // Set beforehand so the failure message still has a file name if getFile throws.
            String logCfgFileName = LOGGING_CONFIG_DEFAULT_FILE_NAME;
            try {
                FileInfo sysCfgFile = root.getFile(LOGGING_CONFIG_DEFAULT_FILE_NAME);
                logCfgFileName = sysCfgFile.getName();
                InputStream logCfgStream = sysCfgFile.openStream();
                // A null stream means there is no file, and the JVM's current logging settings
                // stay in place.
                if (logCfgStream != null) {
                    try {
                        LogManager.getLogManager().readConfiguration(logCfgStream);
                    } finally {
                        logCfgStream.close();
                    }
                }
            } catch (IOException e) {
                LAZY.LOG.failedToLoadLoggingConfig(logCfgFileName, e);
            }
        }
    }
}
