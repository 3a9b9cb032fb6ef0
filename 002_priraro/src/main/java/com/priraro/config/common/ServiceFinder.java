package com.priraro.config.common;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

import java.util.Collection;

/**
 * Interface provides lookup services to find java resources within provided names.
 */
@Contract
public interface ServiceFinder extends SystemProvider {

    /**
     * @return true if the resolved collections are already ordered.
     */
    boolean isOrderingHandled();

    /**
     * resolve the service classes of contract names list.
     * @param classNamesCsv a csv string of contract class names.
     * @param filter requested service names.
     * @return a collection of service classes
     */
    Collection<Class<?>> resolve(String classNamesCsv, String filter);

    /**
     * resolves the service files of the resource filename.
     * @param resourceName the service file name.
     * @param filter a requested service name.
     * @return a collection of resource contents.
     */
    Collection<String> resolveResources(String resourceName, String filter);
}
