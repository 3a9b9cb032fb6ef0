package com.priraro.config.def.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

import java.io.IOException;

@LogBundle
/**
 * Marks the logging interface for messages logged while the system
 * configuration itself is being set up, such as the system directories
 * and the logging configuration.
 */
public interface NanoLogMessages {

    /**
     * Six arguments in this order; the shared directory has no slot here.
     */
    @Code(1)
    @Severity(Level.INFO)
    @Message("\n\tconfig.dir={0};\n\tdata.dir={1};\n\tbin.dir={2};\n\tmeta.dir={3};\n\tpublic.dir={4};\n\ttmp.dir={5}")
    void systemDirs(Object cf, Object dt, Object bn, Object met, Object pub, Object tmp);

    @Code(2)
    @Severity(Level.FINE)
    @Message("Failed to load logging config file {0}. Cause: {1}")
    void failedToLoadLoggingConfig(String loggingFileName, @Thrown(Level.FINE) IOException cause);

    /**
     * reset() in DefaultSystemConfiguration calls this once per directory, passing the tag and the
     * path.
     */
    @Code(3)
    @Severity(Level.INFO)
    @Message("setting {0}={1}")
    void systemDir(String name, Object dir);

}
