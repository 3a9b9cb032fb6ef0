package com.priraro.inject.spi;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

/**
 * An inactive advisor can be ignored. An active one vetoes enabling a class by returning false
 * from accept.
 */
@Contract
public interface InjectorAdvisor extends SystemProvider {
    /**
     * 
     * @return true if the advisor is active; false if it can be ignored.
     */
    boolean isActive();
    
    /**
     * Provides a way to enable or disable components based on context
     * @param entry the entry that is being considered for activation.
     * @return true if allowing enablement false if not.
     */
    boolean accept(Class<?> entry);
}
