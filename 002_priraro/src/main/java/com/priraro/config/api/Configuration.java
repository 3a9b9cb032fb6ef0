package com.priraro.config.api;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.common.api.Named;

import java.util.List;

/**
 * A configurable object.
 */
public interface Configuration extends AttributeContainer, Named {

    @Override
    String getName();

    /**
     * Extra names this configuration answers to besides getName(); the list may be empty.
     */
    List<String> getNameAliases();

    /**
     * Get an instance id for the configuration.
     *
     * @return the instance identifier
     */
    String getInstanceId();

    /**
     * Set an instance id on the configuration.
     * <p>
     *
     * @see #getInstanceId()
     */
    void setInstanceId(String id);

    /**
     * Set a key/val pairing specific to the configuration in their native
     * (POJO) class.
     *
     * @param key the attribute name
     * @param copyValueFrom the value
     */
    void setAttribute(String key, Object copyValueFrom);

    /**
     * Clears the configuration of the key/val pair that are specific to this
     * configuration.
     *
     * @param forKey the attribute name
     */
    void clearAttribute(String forKey);
}
