/*
 * Keeps per-configuration property overrides in one INI-style file, configuration.ini, in the file
 * system's config directory. setFileSystem must run first: it records the file system that store
 * writes through and loads any existing file into a map from section name to Properties. override
 * copies a section's entries over caller-supplied properties. store replaces one section and
 * rewrites the whole file from the map, and reset empties only the map.
 */
package com.priraro.config.common;

import com.priraro.common.api.Resetable;
import com.priraro.common.api.Version;
import com.priraro.config.spi.PropertyOverrides;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Static/simplistic implementation of a {@link com.priraro.config.spi.PropertyOverrides}
 */
@Singleton
@Version("1.0.0-SNAPSHOT")
public class StaticPropertyOverrides implements PropertyOverrides, Resetable {
    /**
     * Holder class: the log messages are looked up only when the first message is logged, since
     * the nested class initializes on first access of LOG.
     */
    static class LAZY {
        static final com.priraro.config.def.impl.LogMessages LOG = PlatformLogMessages.get(com.priraro.config.def.impl.LogMessages.class);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ///////////////////////////////////////////////////////////////////////////

    public static final String CONFIGURATION_INI = "configuration.ini";

    private Map<String, Properties> configByName = new HashMap<String, Properties>();
    private FileSystem fs;

    //===========================================================================================
    //   Methods from Resetable interface
    //===========================================================================================

    @Override
    public void reset() {
        configByName.clear();
    }

    //===========================================================================================
    //   Methods from PropertyOverrides interface
    //===========================================================================================

    @Override
    public void setFileSystem(FileSystem fileSystem) {
        this.fs = fileSystem;
        // A missing file leaves the map as it is; nothing is created until store runs.
        FileInfo overrides = fileSystem.getConfigDirectory().getFile(CONFIGURATION_INI);

        if (overrides.exists()) {
            InputStream is = null;

            try {
                is = overrides.openStream();
                load(is);
            } catch (IOException e) {
                // A read failure is logged, not thrown, so the map keeps whatever sections load
                // had completed before the error.
                LAZY.LOG.failureToLoadOverrides(overrides.getPhysicalFile());
            } finally {
                try {
                    if (null != is) {
                        is.close();
                    }
                } catch (IOException e) {
                    LAZY.LOG.swallowing(e);
                }
            }
        }
    }

    @Override
    public Properties override(String configName, Properties propertiesIn) {
        // Override keys replace those in propertiesIn in place, and the same object is returned;
        // for example, section db holding url=a applied to {url=b, user=c} yields {url=a, user=c}.
        // An unknown configName returns the input untouched.
        Properties toOverride = configByName.get(configName);
        if (toOverride != null) {
            Set<String> keys = toOverride.stringPropertyNames();
            for (String key : keys) {
                propertiesIn.setProperty(key, toOverride.getProperty(key));
            }
        }

        return propertiesIn;
    }

    @Override
    public Set<String> getKeySet() {
        // Returns the map's live key view, so later loads, stores and resets show through it.
        return configByName.keySet();
    }

    @Override
    public synchronized void store(String configName, Properties props) throws IOException {
        assert (null != configName);
        assert (null != props);

        // The Properties object is kept by reference and replaces any earlier section of that
        // name; then every section is written out, not just this one.
        Properties oldProps = configByName.put(configName, props);

        File overrides = fs.getConfigDirectory().getFile(CONFIGURATION_INI).getPhysicalFile();
        // Creates the config directory if it is absent so the stream below can open the file,
        // which it truncates.
        overrides.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(overrides);
        PrintWriter writer = new PrintWriter(fos);

        try {
            for (Map.Entry<String, Properties> entry : configByName.entrySet()) {
                writer.println("[" + entry.getKey() + "]");
                // Each section is a [name] line followed by Properties.store output, whose
                // timestamp comment starts with # and is skipped by load, as is the blank
                // separator line.
                entry.getValue().store(writer, null);
                writer.println();
            }
        } finally {
            writer.close();
            fos.close();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    private synchronized void load(InputStream overrideStream) throws IOException {
        configByName.clear();

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(overrideStream));
        Properties currentProperties = new Properties();
        String currentConfigName = null;
        int lineCount = 1;

        String nextLine = bufferedReader.readLine();
        while (nextLine != null) {
            if (! (nextLine.startsWith("#") || nextLine.isEmpty())) {
                // The header name is the text between the first and last characters, which assumes
                // a closing bracket. Entries read before the first header stay in the same
                // Properties and end up in that first section.
                if (nextLine.startsWith("[")) {
                    // found section with properties:
                    // [configName]
                    String configName = nextLine.substring(1, nextLine.length() - 1);

                    // A section is only saved when the next header arrives, so the last one is
                    // saved after the loop.
                    if (currentConfigName != null) {
                        configByName.put(currentConfigName, currentProperties);
                        currentProperties = new Properties();
                        currentConfigName = configName;
                    } else {
                        currentConfigName = configName;
                    }

                } else {
                    // A limit of 2 only checks that an = exists; values may contain further =
                    // signs.
                    String[] nameValue = nextLine.split("=", 2);
                    if (nameValue.length != 2) {
                        LAZY.LOG.skippingInvalidLine(lineCount, nextLine);
                    } else {
                        // Each line is parsed as a one-line properties file, so a repeated key in
                        // a section overwrites the earlier value.
                        currentProperties.load(new StringReader(nextLine)); // unescapes what Properties.store wrote
                    }
                }
            }

            nextLine = bufferedReader.readLine();
            lineCount++;
        }

        // A file with no headers at all adds nothing to the map.
        if (currentConfigName != null) {
            configByName.put(currentConfigName, currentProperties);
        }
    }
}
