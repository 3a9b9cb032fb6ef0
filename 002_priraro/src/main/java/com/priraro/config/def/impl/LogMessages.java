/*
 * Logging bundle for the configuration engine. Each method carries a message code, a severity and
 * a template. The {n} placeholders in the template are filled from the method's parameters by
 * position. Most entries trace the add, update, prepare, rollback and commit steps at FINE.
 * Registration problems are SEVERE, and skipped or swallowed input is WARNING.
 */
package com.priraro.config.def.impl;

import com.priraro.config.spi.ConfigurationListener;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

import java.io.File;

@LogBundle
/**
 * Marks the logging interface in platform/config.
 */
public interface LogMessages {

    @Code(2)
    @Severity(Level.FINE)
    @Message("Adding default configuration: {0}")
    void addingDefaultConfiguration(ProviderConfiguration<?> config);

    @Code(3)
    @Severity(Level.FINE)
    @Message("{0} configuration: {1}")
    void configuration(ConfigurationListener.Type t, ProviderConfiguration<?> config);

    /**
     * {0} is the caller's label, {1} the configuration the interceptor replaced and {2} its
     * replacement.
     */
    @Code(5)
    @Severity(Level.FINE)
    @Message("An interceptor replaced {0} config: {1} with new config: {2}")
    void interceptorReplaced(String message, ProviderConfiguration<?> old,
            ProviderConfiguration<?> replaced);

    @Code(7)
    @Severity(Level.SEVERE)
    @Message("Unable to register {0} into services - no services instance is available")
    void unableToRegisterIntoServices(Object provider);

    @Code(8)
    @Severity(Level.WARNING)
    @Message("Already handled config bean {0} - ignoring request to add new configuration")
    void alreadyHandledConfigBean(Object bean);

    @Code(9)
    @Severity(Level.FINE)
    @Message("Preparing update: {0}")
    void preparingUpdate(ProviderConfiguration<?> c);

    @Code(10)
    @Severity(Level.FINE)
    @Message("Rolling back update: {0}")
    void rollingBackUpdate(ProviderConfiguration<?> config);

    @Code(11)
    @Severity(Level.FINE)
    @Message("Committing update: {0}")
    void committingUpdate(ProviderConfiguration<?> config);

    /**
     * The exception itself fills {0}, so the text is whatever its string form gives.
     */
    @Code(12)
    @Severity(Level.WARNING)
    @Message("Swallowing Exception: {0}")
    void swallowing(Exception cause);

    @Code(13)
    @Severity(Level.SEVERE)
    @Message("Failure to load overrides file: {0}")
    void failureToLoadOverrides(File loading);

    /**
     * {0} is the line number and {1} the raw line text.
     */
    @Code(14)
    @Severity(Level.WARNING)
    @Message("Skipping invalid line in configuration.ini: {0} : {1}")
    void skippingInvalidLine(int lineNum, String line);

}
