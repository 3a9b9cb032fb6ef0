package com.priraro.attributes.api;

import com.priraro.inject.Contract;

@Contract
public interface AttributeSchemaProvider {

    /**
     *
     * Creates an attribute schema for a given type. This typically extracts
     * annotations from the Java if Reflection or can be built for a sensing
     * framework.
     *
     * @return The newly created schema to be associated with the entity class.
     *
     *
     */
    public abstract AttributeSchema getAttributeSchema();
}
