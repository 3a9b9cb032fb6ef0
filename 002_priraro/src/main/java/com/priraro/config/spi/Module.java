package com.priraro.config.spi;

import com.priraro.common.api.Named;

import java.net.URI;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Represents a grouping of files/jars that correlate to some version and provide
 * introspection helper methods.
 */
public interface Module extends Named {

    @Override
    String getName();

    /**
     * URIs for the module's class path; getClassLoader returns the URLClassLoader for the module.
     */
    List<URI> getClassLoaderURIs();

    URLClassLoader getClassLoader();

}
