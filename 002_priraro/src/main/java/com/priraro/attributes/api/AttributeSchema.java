package com.priraro.attributes.api;

import java.util.Collection;
import java.util.Map;

/**
 * The interface for an object that can provide an attribute schema along with
 * other functionality (such as PROJECTIONS)
 *
 * This interface is changed from the original schema to one that allows for
 * any configuration of attributes
 */
public interface AttributeSchema {

    /**
     *
     * The canonical name of the Java type
     *
     * @return The associated Java type for manipulation using the given schema.
     *
     *
     */
    public abstract String getEntityClass();

    /**
     *
     * This provides a description of the schema
     *
     * @return The description of the schema
     *
     *
     */
    public abstract String getDescription();

    /**
     *
     * Used by the BDP (for querying by collection) to determine an explicit
     * collection for this schema.
     *
     * @return The collection name to use for Mongo collection
     *
     *
     */
    public abstract String getCollection();

    /**
     *
     * If this container contains an entity, this is a type for this entity for
     * dispatching
     *
     * @return The container type
     *
     *
     */
    public abstract String getType();

    /**
     *
     * Indicates if this is a dynamic schema
     *
     * @return True if the schema can have attributes changed
     *
     *
     */
    public abstract boolean isDynamic();

    /**
     *
     * Indicates if the schema has attributes that are directly associted with
     * it (as well as sub-class fields or external attributes references from
     * another schema)
     *
     * @return True if owned attributes exist, false if none are defined.
     *
     *
     */
    public abstract boolean hasDataAttributes();

    /**
     *
     * Gets an attribute type for a given attributes name
     *
     * @return The attribute type by name
     *
     *
     */
    public abstract AttributeType<?> getTypeForAttributeName(String attributeName);


    /**
     *
     * Gets the map of all attribute types names and their type information.
     *
     * @return The set of attribute types managed by this schema plus all the
     *         non-schema ones
     *
     *
     */
    public abstract Map<String, AttributeType<?>> getSchemaMap();

    /**
     *
     * Gets the unmodifiable map of all attribute types and their type names.
     * The map will be ranked, prioritized and have any derived attributes automatically
     * added to it.
     *
     * @return The set of attribute types managed by this schema plus all the
     * non-schema ones.
     *
     *
     */
    public abstract Map<String, AttributeType<?>> getRankedSchemaMap();

    /**
     *
     * Gets a collection of all the attributes in this schema
     *
     * @return A collection of all the attributes in this schema
     *
     *
     */
    public abstract Collection<AttributeType<?>> getAttributes();

}
