package com.priraro.spi;

import com.priraro.inject.Contract;

import java.util.List;

/**
 * A logical connector allows one to create a connector that is based on other connectors. Allowing
 * one to create a logical grouping or a multi-cast semantics.
 * 
 */
@Contract
public interface LogicalConnector<T> extends ServiceConnector<T> {

    /**
     * Called before any getTarget is called. This allows the logical connector to know
     * about the physical connectors available.
     *
     * @param physicalConnectors - sorted list of physical connectors. Note that the sort will ensure
     * that the top rated service will be placed first, the lowest rated service will be placed
     * last and services with equal rating will be ordered by the context in which they are defined
     * with the higher (later) rated service providers being placed first and the lower rated
     * implementations placed last.
     */
    void setPhysicalConnectors(List<ServiceConnector<T>> physicalConnectors);

}
