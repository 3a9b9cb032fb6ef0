/*
 * Declares the core's log bundle. Each method is a log call whose @Code, @Severity and @Message
 * give its message id, level and text, with the {0}, {1} and {2} placeholders filled from the
 * method's parameters in order.
 */
package com.priraro.core;

import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.ProviderServiceInstance;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

/**
 * Log messages for the core
 * 
 */
@LogBundle
public interface LogMessages {
    
    // core
    
    @Code(1)
    @Severity(Level.FINE)
    @Message("Warning: Simple session management is in affect - this is not a good production quality choice")
    void simpleSessionManagement();
    
    /**
     * {0} is filled from configuration and {1} from instance.
     */
    @Code(2)
    @Severity(Level.FINE)
    @Message("Wiring in {0} -> {1}")
    void wiring(ProviderConfiguration<?> configuration, ProviderServiceInstance<?> instance);
    
    @Code(3)
    @Severity(Level.SEVERE)
    @Message("The Java VM version you are running, {0}, is not supported! "
             + "Please upgrade to a Java version {1}.{2} or later.")
    void jdkValidation(String vmVersion, int major, int minor);
    
    @Code(4)
    @Severity(Level.WARNING)
    @Message("There is no configuration subsystem present.")
    void noConfigurationSubsystem();
    
}
