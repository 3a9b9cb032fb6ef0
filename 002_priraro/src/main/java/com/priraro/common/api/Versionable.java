package com.priraro.common.api;

/**
 * Define type to be a "version" holder. Useful to provide versioning capabilities to any interface/class that need to track version.  
 */
public interface Versionable {
    /**
     * Gets the "version" associated with this data structure.
     * @return The "version" value.
     */
    Long getVersion();
    /**
     * Sets the "version" value.
     */
    void setVersion( Long version );
}
