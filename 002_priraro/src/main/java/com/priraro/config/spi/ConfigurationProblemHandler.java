package com.priraro.config.spi;

import com.priraro.config.common.LogMessages;
import com.priraro.inject.Contract;

/**
 * Enable to implement strategies of how to deal with various configuration problems.
 */
@Contract
public interface ConfigurationProblemHandler extends SystemProvider
{
    
    /**
     * abortIfFailedState acts on the state isInFailedState reports. Callers pass their own
     * LogMessages for reporting.
     */
    public boolean isInFailedState();
    public void abortIfFailedState();
    
    public boolean configIgnoredNoProviderFound(LogMessages log, String providerName, Throwable t);
    
    public boolean failedValidation(LogMessages log, Object providerConfig, Object property, Throwable t);
    
}
