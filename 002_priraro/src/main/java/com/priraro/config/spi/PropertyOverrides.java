package com.priraro.config.spi;

import com.priraro.inject.Contract;
import com.priraro.io.FileSystem;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

/**
 * Typically a Properties file, or a source for properties, which are to be used
 * to override whatever other values are set. Meant to work in addition to 
 * the relevant provider-system, used for debugging or in extreme situations
 * where a provider would need to use an alternate value for the specified property.
 * Generally used for simple types only.
 */
@Contract
public interface PropertyOverrides extends SystemProvider
{
    /**
     * If any of the properties need to be used by implementation or load 
     * operations.
     * @param fileSystem to be used.
     */
    void setFileSystem(FileSystem fileSystem);
    /**
     * Return properties, overridden with or without a parent, if the properties 
     * have not been saved with the specified name.
     * 
     * @param forPropertiesNamed the name to be used for properties from underlying source.
     * @param usingSourceProperties
     * @return properties with the override, or the input parameter if properties
     *  of sourcePropertiesName are not found.
     */
    Properties override(String forPropertiesNamed, Properties usingSourceProperties);
    /**
     * All the keys in the overriding properties found on underlying source.
     * @return strings
     */
    Set<String> getKeySet();
    /**
     * Store the property/value of underlying source with the name.
     * @param pFileNamePath the name/identifier of underlying source.
     * @param props to be saved and used in future as override.
     * @throws IOException thown by underlying implementation of store()
     */
    void store(String pFileNamePath, Properties props) throws IOException;


}
